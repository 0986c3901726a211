/*
 * Exercises the room owner screen for alice's joined room. Its four tabs list owners, admins,
 * members and outcasts, and reload from the server on request. The add dialog, a row's menu and
 * the remove button each change an affiliation, which the test confirms by waiting for the tab
 * lists to change. A final test checks the toasts shown when the server refuses two of the lists.
 */
package com.dormerel.darkmode.android.room;

import static com.dormerel.darkmode.Xmpp.ALICE;
import static com.dormerel.darkmode.Xmpp.ROOM;
import static com.dormerel.darkmode.Xmpp.login;
import static com.dormerel.darkmode.Xmpp.startAlice;
import static com.dormerel.darkmode.Xmpp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnerTest {
    private static final String CAROL = "carol@localhost";
    private ServiceController<MelodyService> service;
    private MultiUserChat room;
    private Owner owner;

    @After
    public void stop() {
        service.destroy();
    }

    private void open() {
        service = startAlice();
        // Alice's autojoined room, taken from the service so the test can set affiliations
        // directly.
        room = service.get().getRooms(ALICE).get(ROOM);
    }

    private void showOwner() {
        // The screen finds the room through the account and group extras.
        Intent intent = new Intent().putExtra("account", ALICE).putExtra("group", ROOM);
        owner = Robolectric.buildActivity(Owner.class, intent).setup().get();
    }

    /** Tab i's list, once it lists just these JIDs, in any order. */
    private ListView tab(int i, String... jids) throws Exception {
        ViewPager pager = (ViewPager) owner.findViewById(R.id.viewpager);
        pager.setCurrentItem(i);
        final ListView list = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.muc);
        // Sorting both sides makes the comparison ignore order.
        final List<String> expected = new ArrayList<String>(Arrays.asList(jids));
        Collections.sort(expected);
        // The lists load asynchronously, so the check is retried until it matches or times out.
        waitFor(() -> {
            List<String> listed = new ArrayList<String>();
            for (int row = 0; row < list.getCount(); row++) {
                listed.add(((AffiliateAdapter) list.getAdapter()).getItem(row).getJid());
            }
            Collections.sort(listed);
            return listed.equals(expected);
        });
        // Returned so the caller can click rows of the tab it has just waited on.
        return list;
    }

    /** Clicks a view of jid's row, as the list binds it. */
    private void click(ListView list, String jid, int id) {
        AffiliateAdapter adapter = (AffiliateAdapter) list.getAdapter();
        int row = 0;
        // Finds jid's position; tab has already waited until the row exists.
        while (!adapter.getItem(row).getJid().equals(jid)) {
            row++;
        }
        // Binds a fresh row view through the adapter so the click runs the listener the adapter
        // sets on that view.
        adapter.getView(row, null, list).findViewById(id).performClick();
    }

    @Test
    public void theFourTabsListTheAffiliationsAndReloadOnUpdatex() throws Exception {
        open();
        // One admin, one member and one outcast are set up before the screen opens.
        room.grantAdmin("admin@localhost");
        room.grantMembership("member@localhost");
        room.banUser("spam@localhost", "");
        final AtomicBoolean fetchedOnMainThread = new AtomicBoolean();
        // Records any GET query sent from the main thread; the test expects none, so list fetches
        // have to run off the UI thread.
        service.get().getConnection(ALICE).addPacketInterceptor(packet -> fetchedOnMainThread.set(true),
                packet -> packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.GET && Looper.myLooper() == Looper.getMainLooper());
        showOwner();
        // Tab 0 holds owners, and alice owns the room.
        tab(0, ALICE);
        tab(1, "admin@localhost");
        tab(3, "spam@localhost");
        tab(2, "member@localhost");

        room.grantMembership(CAROL);
        // A plain update broadcast does not reload the lists, so half a second later the member
        // tab still lacks carol.
        owner.sendBroadcast(new Intent("com.dormerel.darkmode.android.UPDATE"));
        Thread.sleep(500);
        tab(2, "member@localhost");
        // Only an update with updatex set to true reloads them, and carol then shows up.
        owner.sendBroadcast(new Intent("com.dormerel.darkmode.android.UPDATE").putExtra("updatex", true));
        tab(2, CAROL, "member@localhost");
        assertFalse(fetchedOnMainThread.get());
    }

    @Test
    public void theAddDialogSetsTheChosenRole() throws Exception {
        open();
        showOwner();
        // The add menu item opens the dialog with a JID field and a role spinner.
        shadowOf(owner).clickMenuItem(R.id.add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.jid)).setText(CAROL);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(3);
        // Spinner position 3 picks the outcast role, so carol is expected in tab 3.
        dialog.findViewById(R.id.positive_button).performClick();
        tab(3, CAROL);
    }

    @Test
    public void aRowsMenuSetsTheChosenAffiliation() throws Exception {
        open();
        room.grantMembership(CAROL);
        showOwner();
        click(tab(2, CAROL), CAROL, R.id.status_iconx);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 1 makes carol an admin, moving her from the member tab to the admin tab.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        tab(1, CAROL);
    }

    @Test
    public void removeStepsAnAdminDownToMember() throws Exception {
        open();
        room.grantAdmin(CAROL);
        showOwner();
        // Remove lowers an admin to member instead of taking her out of the lists.
        click(tab(1, CAROL), CAROL, R.id.room_dell);
        tab(2, CAROL);
    }

    @Test
    public void removeStepsOwnersToMemberAndMembersAndOutcastsToNone() throws Exception {
        open();
        room.grantOwnership(CAROL);
        room.grantMembership("member@localhost");
        room.banUser("spam@localhost", "");
        showOwner();
        // Removing an owner also lowers her to member.
        click(tab(0, CAROL, ALICE), CAROL, R.id.room_dell);
        // A second removal drops carol from the members entirely.
        click(tab(2, CAROL, "member@localhost"), CAROL, R.id.room_dell);
        tab(2, "member@localhost");
        // Removing an outcast clears the ban, which leaves tab 3 empty.
        click(tab(3, "spam@localhost"), "spam@localhost", R.id.room_dell);
        // Called with no JIDs, tab waits for an empty list.
        tab(3);
    }

    @Test
    public void listsThatTheServerRefusesShowAToast() throws Exception {
        XMPPConnection bob = login("bob", "bobpw");
        // With bob in the room, two of the screen's list requests are refused, each giving one
        // toast.
        new MultiUserChat(bob, ROOM).join("bob");
        try {
            open();
            showOwner();
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            // Each toast names the list, Owners or Admins, followed by the server's error text.
            assertTrue(ShadowToast.getTextOfLatestToast().matches("(Owners|Admins): .+"));
        } finally {
            // Disconnected in finally so that a failure does not leave bob in the room for later
            // tests.
            bob.disconnect();
        }
    }
}
