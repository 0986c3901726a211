#!/usr/bin/env bash
# The test command of README.md: installs what is missing, starts the XMPP server, builds, runs
# the tests and stops the server.
set -euo pipefail
cd "$(dirname "$0")"
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v unzip >/dev/null || need="$need unzip"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $need >/dev/null
fi
xmpp/start.sh
trap xmpp/stop.sh EXIT
mvn -B -ntp test
