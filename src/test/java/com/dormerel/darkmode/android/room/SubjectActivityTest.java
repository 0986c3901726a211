/*
 * Robolectric tests for SubjectActivity, the screen that shows a room's subject and lets the user
 * edit it. Each test starts Alice's MelodyService with startAlice and opens the activity through
 * open. It then clicks views and checks text, visibility, icons, open windows, toasts or whether
 * the screen is finishing. Where the server side matters, a second XMPP user, bob, joins the room.
 */
package com.dormerel.darkmode.android.room;

import static com.dormerel.darkmode.Xmpp.ALICE;
import static com.dormerel.darkmode.Xmpp.ROOM;
import static com.dormerel.darkmode.Xmpp.login;
import static com.dormerel.darkmode.Xmpp.startAlice;
import static com.dormerel.darkmode.Xmpp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SubjectActivityTest {
    /**
     * Each test must set this through startAlice, because stop destroys it after every test and
     * fails when it is null.
     */
    private ServiceController<MelodyService> service;
    /**
     * Set by open; view, assertIcon and windows all read from it, so open must run first.
     */
    private SubjectActivity activity;

    @After
    public void stop() {
        service.destroy();
    }

    private void open(String jid) {
        // The tests change only jid; the account is always ALICE.
        Intent intent = new Intent().putExtra("account", ALICE).putExtra("jid", jid);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views exist and can take clicks.
        activity = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void assertIcon(int drawable) {
        ImageView smile = (ImageView) activity.findViewById(R.id.smileImage);
        // The drawable's resource id is compared, not its pixels.
        assertEquals(drawable, shadowOf(smile.getDrawable()).getCreatedFromResId());
    }

    private List<View> windows() {
        // The shadow window manager lists the views added as windows, which includes the emoji
        // popup.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    @Test
    public void showsEditsAndChangesTheSubjectWithEmoji() throws Exception {
        service = startAlice();
        // The subject is set on Alice's stored room before the screen opens, so the activity has
        // to show it on start.
        service.get().getRooms(ALICE).get(ROOM).changeSubject("Hello");
        XMPPConnection bob = login("bob", "bobpw");
        final MultiUserChat bobsRoom = new MultiUserChat(bob, ROOM);
        bobsRoom.join("bob");
        open(ROOM);
        assertEquals("Hello", view(R.id.subject_view).getText().toString());

        view(R.id.edit).performClick();
        assertEquals(View.VISIBLE, view(R.id.subject_edit).getVisibility());
        view(R.id.subject_edit).setText("Bye");
        // Cancel must put the stored subject back into the editor and return to the read-only
        // view.
        view(R.id.cancel).performClick();
        assertEquals("Hello", view(R.id.subject_edit).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.subject_view).getVisibility());

        view(R.id.edit).performClick();
        ((EditText) view(R.id.subject_edit)).setSelection(5);
        // With the selection at 5, the end of "Hello", the emoji goes after it; the icon turns
        // into a keyboard while the panel is open.
        activity.findViewById(R.id.smileImage).performClick();
        assertIcon(R.drawable.ic_keyboard_grey_500_36dp);
        // The popup is taken to be the last window in the list.
        View panel = windows().get(windows().size() - 1);
        ArrayList<View> keys = new ArrayList<View>();
        panel.findViewsWithText(keys, "\uD83D\uDE00", View.FIND_VIEWS_WITH_TEXT);
        keys.get(0).performClick();
        assertEquals("Hello\uD83D\uDE00", view(R.id.subject_edit).getText().toString());
        // A second click closes the panel and brings back the emoji icon.
        activity.findViewById(R.id.smileImage).performClick();
        assertIcon(R.drawable.emoji_people);
        assertTrue(!windows().contains(panel));

        view(R.id.ok).performClick();
        assertEquals("Hello\uD83D\uDE00", view(R.id.subject_view).getText().toString());
        // Waits until bob sees the new subject, which shows that OK sent it to the server and did
        // not only update the screen.
        waitFor(() -> "Hello\uD83D\uDE00".equals(bobsRoom.getSubject()));
        bob.disconnect();
    }

    @Test
    public void aRoomThatIsNotJoinedClosesTheScreen() {
        service = startAlice();
        // After this leave, the room is no longer joined, so the activity must finish as it opens.
        service.get().getRooms(ALICE).get(ROOM).leave();
        open(ROOM);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okWithNoStoredRoomSendsNothing() {
        service = startAlice();
        // No room is stored under this jid, so OK sends nothing but still returns to the read-only
        // view.
        open("other@conference.localhost");
        view(R.id.edit).performClick();
        view(R.id.ok).performClick();
        assertEquals(View.VISIBLE, view(R.id.subject_view).getVisibility());
    }

    @Test
    public void aFontSizeThatIsNotANumberKeepsTheDefault() {
        service = startAlice();
        PreferenceManager.getDefaultSharedPreferences(service.get()).edit().putString("FontSize", "big").commit();
        open(ROOM);
        // A FontSize that is not a number falls back to 18; getTextSize returns pixels, measured
        // at Robolectric's default density.
        assertEquals(18f, view(R.id.subject_view).getTextSize(), 0f);
    }

    @Test
    public void aChangeThatTheServerRefusesShowsAToast() throws Exception {
        XMPPConnection bob = login("bob", "bobpw");
        new MultiUserChat(bob, ROOM).join("bob");
        service = startAlice();
        open(ROOM);
        view(R.id.edit).performClick();
        view(R.id.ok).performClick();
        // Only checks that some toast text appeared, not its wording.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        bob.disconnect();
    }
}
