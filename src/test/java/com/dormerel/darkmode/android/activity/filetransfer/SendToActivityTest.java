/*
 * Exercises the share target screen with alice's service connected and bob online in her roster.
 * Shared text or a file arrives through the activity's intent, and the list shows alice's contact,
 * group and joined room. Tapping a row either delivers the content and opens that chat, or, for a
 * group, toggles it in the service's selection. The last test covers the screen when the service
 * has no connection.
 */
package com.dormerel.darkmode.android.activity.filetransfer;

import static com.dormerel.darkmode.Xmpp.ALICE;
import static com.dormerel.darkmode.Xmpp.BOB;
import static com.dormerel.darkmode.Xmpp.ROOM;
import static com.dormerel.darkmode.Xmpp.login;
import static com.dormerel.darkmode.Xmpp.startAlice;
import static com.dormerel.darkmode.Xmpp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.Chats.ActivityChatDetails;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.android.room.SubjectActivity;
import com.dormerel.darkmode.common.ChatListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SendToActivityTest {
    private ServiceController<MelodyService> service;
    private XMPPConnection bob;
    private SendToActivity activity;

    @After
    public void stop() {
        // bob is set only by tests that call startWithBob, so it can still be null here.
        if (bob != null) {
            bob.disconnect();
        }
        service.destroy();
    }

    /** Alice, with bob online in her roster group Friends. */
    private void startWithBob() throws Exception {
        service = startAlice();
        bob = login("bob", "bobpw");
        final Roster roster = service.get().getConnection(ALICE).getRoster();
        // Putting bob in the group Friends is what makes a group row appear in the list.
        roster.createEntry(BOB, "Bob", new String[] {"Friends"});
        // Waits for both bob's presence and the group, so the list built later already contains
        // them.
        waitFor(() -> roster.getPresence(BOB).isAvailable() && roster.getGroup("Friends") != null);
    }

    private void share(Intent intent) {
        // Every share uses ACTION_SEND, with the type and extras the caller set.
        activity = Robolectric.buildActivity(SendToActivity.class, intent.setAction(Intent.ACTION_SEND)).setup().get();
    }

    /** The addresses of the list's rows, in the list's order. */
    private List<String> rows() {
        // The list widget holds ChatListItem rows, so each position is read back as its address.
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((ChatListItem) list.getItemAtPosition(i)).getJid());
        }
        return rows;
    }

    /**
     * Clicks the row by its position among the current rows, so the address has to be listed at
     * that moment.
     */
    private void tap(String address) {
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, rows().indexOf(address), 0);
    }

    @Test
    public void textSharedToAContactArrivesAsAChatMessage() throws Exception {
        startWithBob();
        PacketCollector chats = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello bob"));
        List<String> rows = rows();
        // Sorted so that only which rows appear is checked, not their order.
        Collections.sort(rows);
        // One row of each kind: the group name, bob as a contact and the autojoined room.
        assertEquals(List.of("Friends", BOB, ROOM), rows);
        tap(BOB);
        // The text reaches bob as a chat-type message, collected within five seconds.
        assertEquals("hello bob", ((Message) chats.nextResult(5000)).getBody());
        // After sending, the screen opens the chat for the tapped address, passed in the jid
        // extra.
        assertEquals(BOB, shadowOf(activity).getNextStartedActivity().getStringExtra("jid"));
    }

    @Test
    public void textSharedToAFilteredRoomArrivesInTheRoom() throws Exception {
        startWithBob();
        MultiUserChat bobsRoom = new MultiUserChat(bob, ROOM);
        // Bob joins the room so that he receives what alice sends there.
        bobsRoom.join("bob");
        share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello room"));
        ((EditText) activity.findViewById(R.id.search)).setText("LOUNGE");
        // The upper-case LOUNGE still keeps the room row, as the filter ignores case, while the
        // contact and group rows drop out.
        assertEquals(List.of(ROOM), rows());
        tap(ROOM);
        Message message = bobsRoom.nextMessage(5000);
        // Earlier room messages are skipped until the shared text arrives.
        while (!"hello room".equals(message.getBody())) {
            message = bobsRoom.nextMessage(5000);
        }

        Intent chat = shadowOf(activity).getNextStartedActivity();
        ActivityChatDetails room = Robolectric.buildActivity(ActivityChatDetails.class, chat).setup().get();
        Menu menu = shadowOf(room).getOptionsMenu();
        // In the room chat, the first menu item opens the subject screen and the second starts a
        // screen with the room in its group extra.
        room.onOptionsItemSelected(menu.getItem(0));
        assertEquals(SubjectActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        room.onOptionsItemSelected(menu.getItem(1));
        assertEquals(ROOM, shadowOf(room).getNextStartedActivity().getStringExtra("group"));
    }

    @Test
    public void aFileSharedToAContactReachesItIntact() throws Exception {
        startWithBob();
        final List<FileTransferRequest> offers = new ArrayList<FileTransferRequest>();
        // Every offer that reaches bob's client is collected, for the test to accept.
        new FileTransferManager(bob).addFileTransferListener(request -> offers.add(request));
        File shared = File.createTempFile("photo", ".jpg");
        Files.write(shared.toPath(), "not really a photo".getBytes());
        // A file is shared as a stream URI; its content is plain text despite the jpeg type.
        share(new Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        tap(BOB);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
        // The test creates the chat screen from the started intent before it waits for the offer
        // to appear at bob.
        Robolectric.buildActivity(ActivityChatDetails.class, chat).setup();

        waitFor(() -> !offers.isEmpty());
        File received = File.createTempFile("received", ".jpg");
        final IncomingFileTransfer transfer = offers.get(0).accept();
        // Receives into a second temp file; the bytes are compared only after the transfer reports
        // done.
        transfer.recieveFile(received);
        waitFor(transfer::isDone);
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void aGroupRowTogglesEveryCopyOfItsAddressInTheSelection() throws Exception {
        startWithBob();
        share(new Intent().setType("text/plain"));
        // Kept across taps; the assertions expect the service to change this same list.
        List<String> selected = service.get().getSelectedJids();
        tap("Friends");
        assertEquals(List.of("Friends"), selected);
        // A second copy of Friends is added by hand, and the next tap removes both, leaving the
        // list empty.
        selected.add("Friends");
        tap("Friends");
        assertTrue(selected.isEmpty());
        // Group taps only change the selection; the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withTheServiceNotConnectedOnlyTheLabelShows() {
        // Created but never connected, so no account is online.
        service = Robolectric.buildService(MelodyService.class).create();
        share(new Intent().setType("text/plain"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label).getVisibility());
        // Only the label shows, and the list is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
    }
}
