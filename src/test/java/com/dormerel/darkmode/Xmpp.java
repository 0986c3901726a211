/*
 * Shared setup for the integration tests. It seeds accounts through the app's content provider,
 * builds the service under Robolectric and connects it synchronously, and opens an independent
 * client connection for a second user. It also polls conditions while draining the main looper.
 * startAlice shows the order callers follow: store the account, then start the service.
 */
package com.dormerel.darkmode;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.dormerel.darkmode.android.dbsqlitfor.MelodyProvider;
import com.dormerel.darkmode.android.kmal.MelodyService;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test support against the server of xmpp/start.sh: accounts stored as `content insert` stores
 * them, the service created as Android creates it, and bob's own client.
 */
public class Xmpp {
    public static final String ALICE = "alice@localhost";
    public static final String BOB = "bob@localhost";
    public static final String ROOM = "lounge@conference.localhost";

    /**
     * enabled is stored as given: callers pass 1 for an account the service should connect and 0
     * for one it should leave alone, as MelodyServiceTest checks.
     */
    public static void addAccount(String jid, String password, int enabled) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("password", password);
        values.put("enabled", enabled);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
    }

    /** Creates the service and waits for its own connect: connect() runs one at a time. */
    public static ServiceController<MelodyService> startService() {
        ServiceController<MelodyService> controller = Robolectric.buildService(MelodyService.class).create();
        controller.get().connect();
        return controller;
    }

    /**
     * The usual fixture: alice stored enabled with her password, then a connected service.
     */
    public static ServiceController<MelodyService> startAlice() {
        addAccount(ALICE, "alicepw", 1);
        return startService();
    }

    public static XMPPConnection login(String user, String password) throws Exception {
        // A plain client to the local server, separate from the service, used to play the other
        // side of a conversation.
        XMPPConnection connection = new XMPPConnection("localhost");
        connection.connect();
        // The resource is fixed to test, so this user's full address reads, for example,
        // bob@localhost/test.
        connection.login(user, password, "test");
        return connection;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Stops early once the condition holds; otherwise it runs 100 rounds of idling the looper
        // and sleeping 100 ms.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One last idle and check after the loop, so a condition that became true during the final
        // sleep still passes, and queued main-thread work runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}
