#!/usr/bin/env bash
# Install (if needed) and start a throwaway Prosody on 127.0.0.1:5222 (+ proxy65 on 127.0.0.1:5000).
# Re-runnable: an instance started earlier (PID in data/server.pid) is stopped first, and its data
# wiped, so every run begins with users alice and bob and alice's autojoin bookmark of
# lounge@conference.localhost.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CFG="$DIR/prosody.cfg.lua"
if ! command -v prosody >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends prosody lua-unbound >/dev/null
fi
"$DIR/stop.sh" || true
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "port 5222 already in use (a distro prosody/ejabberd service?)" >&2; exit 1
fi
rm -rf "$DIR/data"
mkdir -p "$DIR/data/localhost/private"
# alice's bookmarks, as mod_private stores them (XEP-0048 private storage)
cat > "$DIR/data/localhost/private/alice.dat" <<'DAT'
return {
	["storage:storage:bookmarks"] = { name = "storage"; attr = { xmlns = "storage:bookmarks" };
		{ name = "conference"; attr = { jid = "lounge@conference.localhost"; autojoin = "true"; name = "Lounge" };
			{ name = "nick"; attr = {}; "alice" } } };
};
DAT
# users (prosodyctl register overwrites an existing account, so re-runs are fine)
prosodyctl --config "$CFG" register alice localhost alicepw
prosodyctl --config "$CFG" register bob   localhost bobpw
# -F = foreground; we background it ourselves so $! is the server's PID
nohup prosody --config "$CFG" -F > "$DIR/data/console.log" 2>&1 < /dev/null &
echo $! > "$DIR/data/server.pid"
for i in $(seq 1 100); do   # wait up to 10 s for the c2s port
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "prosody up (pid $(cat "$DIR/data/server.pid"))"; exit 0; fi
  kill -0 "$(cat "$DIR/data/server.pid")" 2>/dev/null || break
  sleep 0.1
done
echo "prosody failed to start" >&2; cat "$DIR/data/console.log" "$DIR/data/prosody.log" >&2 || true; exit 1
