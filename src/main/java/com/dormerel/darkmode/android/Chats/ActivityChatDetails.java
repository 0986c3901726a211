/*
 * Shows one chat, titled by its jid. When started to share a file, it reads the whole shared
 * stream into memory on a worker thread and offers it over Smack file transfer to the contact's
 * current resource. Progress is reported through MessageUtils once a second until the transfer
 * ends. Both sending and the menu ask MelodyService whether the jid is a joined room of the
 * account, so onCreate must read the "account" and "jid" extras before either runs. The room menu
 * items open SubjectActivity or Owner for the same account and jid.
 */
package com.dormerel.darkmode.android.Chats;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.android.room.Owner;
import com.dormerel.darkmode.android.room.SubjectActivity;
import com.dormerel.darkmode.util.MessageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * The chat with one contact or room ("jid") of an account. Started with file=true and a SEND
 * action, it sends the shared stream to the contact. A room's menu opens its subject and its
 * affiliations.
 */
public class ActivityChatDetails extends Activity {
    /**
     * Menu item ids that onOptionsItemSelected compares against; any other id goes to the
     * superclass.
     */
    private static final int SUBJECT = 1;
    private static final int AFFILIATIONS = 2;

    /**
     * Set once from the launching intent; if the extra is absent it stays null, getRooms then
     * returns an empty map and isRoom is false.
     */
    private String account;
    private String jid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = getIntent().getStringExtra("account");
        jid = getIntent().getStringExtra("jid");
        setTitle(jid);
        // Both conditions must hold: a SEND without file=true, or file=true with another action,
        // only shows the chat. The Uri is taken from the intent's data.
        if (getIntent().getBooleanExtra("file", false) && Intent.ACTION_SEND.equals(getIntent().getAction())) {
            sendFile(getIntent().getData());
        }
    }

    /**
     * True only if the account's joined-room map in MelodyService holds this jid; a contact, or a
     * room that was not joined, gives false.
     */
    private boolean isRoom() {
        return MelodyService.getInstance().getRooms(account).containsKey(jid);
    }

    /**
     * Sends the stream to the contact's full JID and reports its status until it is done. XMPP
     * file transfer reaches one client, not a room's occupants, so a room gets an error status.
     */
    private void sendFile(final Uri uri) {
        // The last path segment is the file name sent to the receiver and used in every status
        // notice.
        final String name = uri.getLastPathSegment();
        if (isRoom()) {
            MessageUtils.notifyTransferStatus(name, FileTransfer.Status.error);
            return;
        }
        // Reading and sending block on I/O and the network, so they run on their own thread; the
        // activity does not wait for it.
        new Thread() {
            public void run() {
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    // The whole stream is buffered so its length is known before sendStream, which
                    // takes the size up front; the file is therefore held fully in memory.
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                    in.close();
                    XMPPConnection connection = MelodyService.getInstance().getConnection(account);
                    // The roster presence gives the JID with the resource of the contact's current
                    // presence, and the transfer is offered to that one resource.
                    String to = connection.getRoster().getPresence(jid).getFrom();
                    OutgoingFileTransfer transfer = new FileTransferManager(connection).createOutgoingFileTransfer(to);
                    transfer.sendStream(new ByteArrayInputStream(data.toByteArray()), name, data.size(), "");
                    // Polls once a second, and each notice repeats the current status; the notice
                    // after the loop reports the end state, such as complete, refused, cancelled
                    // or error.
                    while (!transfer.isDone()) {
                        MessageUtils.notifyTransferStatus(name, transfer.getStatus());
                        sleep(1000);
                    }
                    MessageUtils.notifyTransferStatus(name, transfer.getStatus());
                } catch (Exception e) {
                    MessageUtils.notifyTransferStatus(name, FileTransfer.Status.error);
                }
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only rooms get the Subject and Affiliations items; a contact chat shows just the default
        // menu.
        if (isRoom()) {
            menu.add(Menu.NONE, SUBJECT, Menu.NONE, R.string.Subject);
            menu.add(Menu.NONE, AFFILIATIONS, Menu.NONE, R.string.Affiliations);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SUBJECT) {
            startActivity(new Intent(this, SubjectActivity.class).putExtra("account", account).putExtra("jid", jid));
        } else if (item.getItemId() == AFFILIATIONS) {
            // Owner reads the room from the "group" extra, not from "jid".
            startActivity(new Intent(this, Owner.class).putExtra("account", account).putExtra("group", jid));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
