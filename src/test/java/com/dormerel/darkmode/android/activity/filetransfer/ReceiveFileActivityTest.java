/*
 * Exercises the incoming file screen end to end. Bob's own client sends a file offer to alice's
 * service, and the test opens the screen from the intent the service started. It then accepts,
 * rejects or backs out, and checks the sender's transfer status, the stored file and the status
 * notification. It also checks the screen with no pending offer, and that its theme follows the
 * dark mode setting.
 */
package com.dormerel.darkmode.android.activity.filetransfer;

import static com.dormerel.darkmode.Xmpp.ALICE;
import static com.dormerel.darkmode.Xmpp.login;
import static com.dormerel.darkmode.Xmpp.startAlice;
import static com.dormerel.darkmode.Xmpp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.TextView;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.util.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReceiveFileActivityTest {
    /**
     * Sixteen bytes, which is the size the screen is expected to show.
     */
    private static final byte[] NOTE = "a note for alice".getBytes();
    private ServiceController<MelodyService> service;
    private XMPPConnection bob;
    private OutgoingFileTransfer sent;
    private ReceiveFileActivity activity;

    @Before
    public void start() throws Exception {
        service = startAlice();
        bob = login("bob", "bobpw");
    }

    @After
    public void stop() {
        bob.disconnect();
        service.destroy();
    }

    /** Bob offers alice a file; the service opens the screen for it. */
    private void offer() throws Exception {
        // A file offer goes to a full address, here alice's JID with the resource melody.
        sent = new FileTransferManager(bob).createOutgoingFileTransfer(ALICE + "/melody");
        // The stream is sent in the background, so the test polls until the service holds the
        // request.
        sent.sendStream(new ByteArrayInputStream(NOTE), "note.txt", NOTE.length, "minutes");
        waitFor(() -> service.get().getFileTransferRequest() != null);
        // The service starts the screen itself, so the intent comes from the recorded started
        // activities rather than being built here.
        Intent started = shadowOf(service.get().getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(ReceiveFileActivity.class, started).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingStoresTheFileInDownloadsAndNotifiesItsStatus() throws Exception {
        offer();
        assertEquals("bob@localhost/test", text(R.id.from));
        // Name, size in bytes and description exactly as offered, joined with spaces.
        assertEquals("note.txt 16 minutes", text(R.id.name) + " " + text(R.id.size) + " " + text(R.id.desc));
        activity.findViewById(R.id.ok).performClick();
        // Accepting closes the screen at once; the transfer goes on after it.
        assertTrue(activity.isFinishing());

        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            // Looked up by file name with id 0, the same tag and id the transfer notifications
            // use.
            Notification shown = shadowOf(notifications).getNotification("note.txt", 0);
            // Waits for the complete status text, since each earlier status replaces the one
            // before it under the same tag.
            return shown != null && FileTransfer.Status.complete.toString().equals(
                    shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        });
        // The accepted file lands in the Download folder of external storage under the offered
        // name.
        assertArrayEquals(NOTE, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Download/note.txt").toPath()));
    }

    @Test
    public void rejectingRefusesTheSender() throws Exception {
        offer();
        activity.findViewById(R.id.cancel).performClick();
        // The refusal reaches the sender asynchronously, so the test waits on the sender's own
        // status.
        waitFor(() -> sent.getStatus() == FileTransfer.Status.refused);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingThroughHomeRejects() throws Exception {
        offer();
        // The action bar home item counts as a rejection, not just as leaving the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitFor(() -> sent.getStatus() == FileTransfer.Status.refused);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoPendingRequestTheButtonsDoNothing() {
        // Built without the service's intent, so no offer is pending and the buttons get no
        // listeners.
        activity = Robolectric.buildActivity(ReceiveFileActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.ok).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.cancel).hasOnClickListeners());
    }

    /** isLightTheme of a new screen's theme: 0 for a dark theme. */
    private int lightTheme() {
        TypedValue light = new TypedValue();
        Robolectric.buildActivity(ReceiveFileActivity.class).setup().get().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // data is nonzero for a light theme and 0 for a dark one.
        return light.data;
    }

    @Test
    public void theThemeFollowsDarkMode() {
        assertTrue(lightTheme() != 0);
        // Set before the screen is built because the theme is read as the screen opens, and reset
        // in finally so other tests see the default.
        AppSettings.darkMode = true;
        try {
            assertEquals(0, lightTheme());
        } finally {
            AppSettings.darkMode = false;
        }
    }
}
