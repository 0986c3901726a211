/*
 * Checks the service's start-up against the local server. Only enabled accounts get an
 * authenticated connection and their autojoin rooms, and a refused login leaves the service not
 * connected and without rooms.
 */
package com.dormerel.darkmode.android.kmal;

import static com.dormerel.darkmode.Xmpp.ALICE;
import static com.dormerel.darkmode.Xmpp.BOB;
import static com.dormerel.darkmode.Xmpp.ROOM;
import static com.dormerel.darkmode.Xmpp.addAccount;
import static com.dormerel.darkmode.Xmpp.startService;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MelodyServiceTest {
    private ServiceController<MelodyService> controller;

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void connectsEnabledAccountsAndJoinsTheirAutojoinRooms() {
        addAccount(ALICE, "alicepw", 1);
        // Bob is stored disabled, so the service makes no connection for him and reports an empty
        // room map for him rather than null.
        addAccount(BOB, "bobpw", 0);
        controller = startService();
        MelodyService service = controller.get();

        // isConnected holds once the enabled account has logged in.
        assertTrue(service.isConnected());
        assertTrue(service.getConnection(ALICE).isAuthenticated());
        assertTrue(service.getRooms(ALICE).get(ROOM).isJoined());
        assertNull(service.getConnection(BOB));
        assertTrue(service.getRooms(BOB).isEmpty());
    }

    @Test
    public void aWrongPasswordLeavesTheServiceNotConnected() {
        // The same account with a wrong password, to take the login failure path.
        addAccount(ALICE, "wrong", 1);
        controller = startService();

        assertFalse(controller.get().isConnected());
        assertTrue(controller.get().getRooms(ALICE).isEmpty());
    }
}
