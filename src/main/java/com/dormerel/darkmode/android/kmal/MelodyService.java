/*
 * Runs as a started service whose static instance activities reach through getInstance. onCreate
 * runs connect on a worker thread. For each enabled account in MelodyProvider, connect builds or
 * reuses an XMPPConnection, connects, logs in with resource "melody", joins the autojoin
 * bookmarked rooms and opens a SIP profile. Connections, room maps, listeners and SIP managers sit
 * in concurrent maps keyed by account JID, and refreshState derives the connected flag from them.
 * connect and disconnect are synchronized on the service, so they never overlap.
 */
package com.dormerel.darkmode.android.kmal;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.IBinder;
import android.util.Log;

import com.dormerel.darkmode.android.activity.filetransfer.ReceiveFileActivity;
import com.dormerel.darkmode.android.dbsqlitfor.MelodyProvider;
import com.dormerel.darkmode.android.receivers.ConnectionMonitorReceiver;
import com.dormerel.darkmode.util.connection.AccountConnectionListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bookmark.BookmarkManager;
import org.jivesoftware.smackx.bookmark.BookmarkedConference;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Keeps one XMPP connection for each enabled account of MelodyProvider, joins the account's
 * bookmarked rooms that are marked autojoin, and takes incoming files and SIP calls.
 */
public class MelodyService extends Service {
    /**
     * Action of the broadcast that the SIP stack sends for an incoming call; setPackage limits
     * delivery to this app.
     */
    public static final String INCOMING_CALL = "com.dormerel.darkmode.android.INCOMING_CALL";

    /**
     * Set in onCreate and never cleared; null until the service has been created.
     */
    private static MelodyService instance;
    /** The account that connected last; the affiliate rows send on it. */
    public static String currentAccount;

    /**
     * Keyed by the trimmed account JID; entries are never removed, so every later connect reuses
     * the same connection object.
     */
    private final Map<String, XMPPConnection> connections = new ConcurrentHashMap<String, XMPPConnection>();
    /**
     * For each account, maps room JID to the joined MultiUserChat; the whole inner map is replaced
     * on each fresh login.
     */
    private final Map<String, Map<String, MultiUserChat>> rooms = new ConcurrentHashMap<String, Map<String, MultiUserChat>>();
    /**
     * One AccountConnectionListener per account, created together with its connection and added to
     * it again after each connect.
     */
    private final Map<String, AccountConnectionListener> listeners = new ConcurrentHashMap<String, AccountConnectionListener>();
    private final Map<String, SipManager> sipManagers = new ConcurrentHashMap<String, SipManager>();
    /**
     * getSelectedJids returns this very list, so callers change it in place.
     */
    private final List<String> selectedJids = new ArrayList<String>();
    private ConnectionMonitorReceiver connectionMonitor;
    /**
     * Only the latest request is kept; a new request replaces one that ReceiveFileActivity has not
     * yet read.
     */
    private volatile FileTransferRequest fileTransferRequest;
    /**
     * Written only by refreshState; volatile so that callers on other threads see the latest
     * value.
     */
    private volatile boolean connected;
    /**
     * Set in onDestroy before disconnect, so a connect() that begins after that returns at once.
     */
    private volatile boolean destroyed;

    public static MelodyService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Smack's own SOCKS5 proxy would offer this device's address; the server's proxy carries files.
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        // Listens for connectivity changes for as long as the service lives; onDestroy unregisters
        // it.
        connectionMonitor = new ConnectionMonitorReceiver();
        registerReceiver(connectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // connect blocks on the network, so it runs on a new thread rather than in onCreate.
        new Thread() {
            public void run() {
                connect();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectionMonitor);
        destroyed = true;
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Connects and logs in each enabled account that is not, reusing the account's connection.
     * It blocks on the network, so it is called off the main thread. A destroyed service connects
     * nothing.
     */
    public synchronized void connect() {
        if (destroyed) {
            return;
        }
        // Selects only rows with enabled = 1. JIDs are trimmed, so a JID stored with surrounding
        // spaces maps to its trimmed key.
        Cursor accounts = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?", new String[] {"1"}, null);
        if (accounts != null) {
            while (accounts.moveToNext()) {
                connect(accounts.getString(accounts.getColumnIndex("jid")).trim(),
                        accounts.getString(accounts.getColumnIndex("password")));
            }
            // Closed after every account has been tried; refreshState then computes the flag over
            // the whole pass.
            accounts.close();
        }
        refreshState();
    }

    private void connect(String account, String password) {
        // The first connect for an account creates a connection to the server part of its JID,
        // together with its listener; later calls reuse both.
        XMPPConnection connection = connections.get(account);
        if (connection == null) {
            connection = new XMPPConnection(StringUtils.parseServer(account));
            connections.put(account, connection);
            listeners.put(account, new AccountConnectionListener(this, account));
        }
        try {
            // Each step is skipped when it is already done: a logged-in account does nothing, and
            // a connected but unauthenticated one only logs in.
            if (!connection.isConnected()) {
                connection.connect();
                // disconnect() drops the connection's packet listeners, so each connect adds them.
                connection.addConnectionListener(listeners.get(account));
                // The listener keeps the request and opens ReceiveFileActivity; NEW_TASK is needed
                // because a service has no task to start an activity in.
                new FileTransferManager(connection).addFileTransferListener(new FileTransferListener() {
                    public void fileTransferRequest(FileTransferRequest request) {
                        fileTransferRequest = request;
                        startActivity(new Intent(MelodyService.this, ReceiveFileActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
            }
            if (!connection.isAuthenticated()) {
                // The username is the JID's local part, so "user@host" logs in as "user", always
                // with the resource "melody".
                connection.login(StringUtils.parseName(account), password, "melody");
                // With several accounts, this names whichever one logged in last in this pass.
                currentAccount = account;
                // Rooms and SIP are set up only on a fresh login, not on every call to connect.
                joinRooms(account, connection);
                openSip(account, password);
            }
        } catch (XMPPException e) {
            Log.e("MelodyService", account + ": " + e.getMessage());
            if (!connection.isAuthenticated()) {
                connection.disconnect();
            }
        }
    }

    private void joinRooms(String account, XMPPConnection connection) throws XMPPException {
        // Built as a new map and stored only after every bookmark has been tried, so getRooms sees
        // either the old map or the complete new one.
        Map<String, MultiUserChat> joined = new ConcurrentHashMap<String, MultiUserChat>();
        for (BookmarkedConference bookmark : BookmarkManager.getBookmarkManager(connection).getBookmarkedConferences()) {
            if (bookmark.isAutoJoin()) {
                MultiUserChat room = new MultiUserChat(connection, bookmark.getJid());
                // Uses the bookmark's nickname, or else the account's local part.
                String nickname = bookmark.getNickname() != null ? bookmark.getNickname() : StringUtils.parseName(account);
                try {
                    // A room that refuses the join is logged and left out; the remaining bookmarks
                    // are still joined.
                    room.join(nickname, bookmark.getPassword());
                    joined.put(bookmark.getJid(), room);
                } catch (XMPPException e) {
                    Log.e("MelodyService", bookmark.getJid() + ": " + e.getMessage());
                }
            }
        }
        rooms.put(account, joined);
    }

    /** The device's SIP stack announces the account's incoming calls to IncomingCallReceiver. */
    private void openSip(String account, String password) {
        try {
            SipManager manager = SipManager.newInstance(this);
            // The SIP URI is built from the XMPP account JID and uses the same password.
            SipProfile profile = new SipProfile.Builder("sip:" + account).setPassword(password).build();
            Intent incoming = new Intent(INCOMING_CALL).setPackage(getPackageName()).putExtra("account", account);
            // account.hashCode() as the request code gives each account its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_MUTABLE lets
            // the SIP stack add call data to the intent.
            manager.open(profile, PendingIntent.getBroadcast(this, account.hashCode(), incoming,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE), null);
            // Stored only after open succeeds, so getSipManager returns null for an account whose
            // SIP setup failed.
            sipManagers.put(account, manager);
        } catch (ParseException e) {
            Log.e("MelodyService", account + ": " + e.getMessage());
        } catch (SipException e) {
            Log.e("MelodyService", account + ": " + e.getMessage());
        }
    }

    /**
     * Closes every connection; each stays under its account, so connect() opens it again. It waits
     * for a connect() under way, as Smack cannot close a connection while it opens.
     */
    public synchronized void disconnect() {
        // Connections stay in the map, and the room and listener maps are left as they are.
        for (XMPPConnection connection : connections.values()) {
            connection.disconnect();
        }
        refreshState();
    }

    public boolean isConnected() {
        return connected;
    }

    /** The service counts as connected while any account is logged in. */
    public void refreshState() {
        // Two accounts, one logged in and one dropped, give true; no accounts at all give false.
        boolean any = false;
        for (XMPPConnection connection : connections.values()) {
            any |= connection.isConnected() && connection.isAuthenticated();
        }
        connected = any;
    }

    public XMPPConnection getConnection(String account) {
        // Null for a null account or for one that connect has never seen.
        return account == null ? null : connections.get(account);
    }

    /** The account's joined rooms by room JID; empty for an account that joined none. */
    public Map<String, MultiUserChat> getRooms(String account) {
        Map<String, MultiUserChat> joined = account == null ? null : rooms.get(account);
        // When nothing is stored, a new empty map is returned, and writes to it are not kept.
        return joined != null ? joined : new ConcurrentHashMap<String, MultiUserChat>();
    }

    public AccountConnectionListener getConnectionListener(String account) {
        return listeners.get(account);
    }

    public FileTransferRequest getFileTransferRequest() {
        return fileTransferRequest;
    }

    /** Addresses that group rows select; adding never checks for a copy. */
    public List<String> getSelectedJids() {
        return selectedJids;
    }

    /**
     * A room that an account has joined gets a groupchat message in it; a contact gets a chat
     * message from the account whose roster holds it.
     */
    public void sendMessage(String jid, String text) {
        // Accounts are tried in map order and the first match sends, then the method returns. A
        // joined room takes precedence over a roster contact on the same account. If nothing
        // matches, nothing is sent and no error is raised.
        for (Map.Entry<String, XMPPConnection> account : connections.entrySet()) {
            XMPPConnection connection = account.getValue();
            // Rooms are looked up before the connection's state is checked, so a stored room is
            // used even if the connection has dropped.
            MultiUserChat room = getRooms(account.getKey()).get(jid);
            Message message = null;
            if (room != null) {
                message = room.createMessage();
            } else if (connection.isAuthenticated() && connection.getRoster().contains(jid)) {
                message = new Message(jid, Message.Type.chat);
            }
            if (message != null) {
                message.setBody(text);
                connection.sendPacket(message);
                return;
            }
        }
    }

    public SipManager getSipManager(String account) {
        return sipManagers.get(account);
    }

    public void handleIncomingCall(SipAudioCall call) {
        try {
            // Answers with a 30-second timeout; a failure is only logged.
            call.answerCall(30);
        } catch (SipException e) {
            Log.e("MelodyService", "answerCall: " + e.getMessage());
        }
    }
}
