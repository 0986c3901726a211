/*
 * Drives the broadcast receivers against alice's running service. Connectivity broadcasts switch
 * the connection off and back on, with the matching app broadcasts, toast and rejoined room. The
 * no-op receiver has to be declared, and an incoming call broadcast changes the audio mode only
 * when it is the pending intent the service registered.
 */
package com.dormerel.darkmode.android.receivers;

import static com.dormerel.darkmode.Xmpp.ALICE;
import static com.dormerel.darkmode.Xmpp.ROOM;
import static com.dormerel.darkmode.Xmpp.startAlice;
import static com.dormerel.darkmode.Xmpp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dormerel.darkmode.android.kmal.MelodyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MelodyService> service;

    @Before
    public void start() {
        service = startAlice();
    }

    @After
    public void stop() {
        service.destroy();
    }

    private void network(NetworkInfo info) {
        // The active network is set before the broadcast goes out; null means there is no active
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the broadcast is delivered before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean broadcast(String action) {
        // Searches every broadcast sent since the test began, not just the latest one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void offlineDisconnectsAndOnlineConnectsAgain() throws Exception {
        final MelodyService melody = service.get();
        network(null);
        // Only the second connectivity broadcast takes effect, so the service is still connected
        // after the first.
        assertTrue("the first, sticky broadcast is skipped", melody.isConnected());
        network(null);
        assertFalse(melody.isConnected());
        // Going offline closes alice's own connection, not just the service's flag.
        assertFalse(melody.getConnection(ALICE).isConnected());
        assertTrue(broadcast("com.dormerel.darkmode.android.CONNECTION_CLOSED"));
        assertEquals("انقطع الاتصال!", ShadowToast.getTextOfLatestToast());

        reconnect();
        assertTrue(broadcast("com.dormerel.darkmode.android.UPDATE"));
        // Reconnecting also rejoins the autojoined room.
        assertTrue(melody.getRooms(ALICE).get(ROOM).isJoined());

        // A second cycle checks that disconnecting and reconnecting can repeat.
        network(null);
        assertFalse(melody.isConnected());
        reconnect();
    }

    private void reconnect() throws Exception {
        // A connected Wi-Fi network triggers the reconnect.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Waits on the static instance, which is the service started before the test.
        waitFor(MelodyService.getInstance()::isConnected);
        // The reconnect loop sleeps after connecting; an interrupt ends it before the service stops.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by class name prefix, which catches the receiver's nested and anonymous
            // thread classes; join then waits until each has stopped.
            if (thread.getClass().getName().startsWith(ConnectionMonitorReceiver.class.getName())) {
                thread.interrupt();
                thread.join();
            }
        }
    }

    @Test
    public void noOpReceiverIsDeclared() throws Exception {
        // getReceiverInfo throws when the receiver is not declared, which fails the test.
        app.getPackageManager().getReceiverInfo(new ComponentName(app, NoOpReceiver.class), 0);
    }

    @Test
    public void anIncomingCallIsAnswered() throws Exception {
        Intent incoming = new Intent(MelodyService.INCOMING_CALL).setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns only a pending intent that already exists, keyed by the hash of
        // alice's JID, so this sends the one the service registered for her.
        PendingIntent.getBroadcast(app, ALICE.hashCode(), incoming,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering switches audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void anIncomingCallWithoutAccountIsDropped() {
        // A plain broadcast rather than the service's pending intent is dropped, and the mode
        // stays normal.
        app.sendBroadcast(new Intent(MelodyService.INCOMING_CALL).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }
}
