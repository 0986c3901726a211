/*
 * Drives the real service under Robolectric for a manual run rather than an assertion. It seeds
 * one account, starts the service, polls for about ten seconds, then prints one line per stored
 * account.
 */
package com.dormerel.darkmode;

import android.database.Cursor;

import com.dormerel.darkmode.android.dbsqlitfor.MelodyProvider;
import com.dormerel.darkmode.android.kmal.MelodyService;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of README.md, not a test (surefire runs it only when named): it stores the
 * account of -Djid and -Dpassword through MelodyProvider, creates MelodyService as Android does on
 * the app's startService, waits until it reports connected, and prints each account's state.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The account goes in enabled; System.getProperty returns null for an unset property, and
        // that null is what gets stored.
        Xmpp.addAccount(System.getProperty("jid"), System.getProperty("password"), 1);
        MelodyService service = Robolectric.setupService(MelodyService.class);
        // Polls 100 times at 100 ms, about ten seconds, and carries on even if the service never
        // connects, so the printout then reads not connected.
        for (int i = 0; i < 100 && !service.isConnected(); i++) {
            Thread.sleep(100);
        }
        // Lists every stored account, disabled ones included; a disabled account has no connection
        // and prints as not connected.
        Cursor accounts = service.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, null, null, null);
        while (accounts.moveToNext()) {
            String jid = accounts.getString(accounts.getColumnIndex("jid"));
            XMPPConnection connection = service.getConnection(jid);
            boolean connected = connection != null && connection.isAuthenticated();
            System.out.println(jid + ": " + (connected ? "connected" : "not connected")
                    + ", joined rooms " + service.getRooms(jid).keySet());
        }
        accounts.close();
    }
}
