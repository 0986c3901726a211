/*
 * Shows a room's subject and lets the user edit it with an emoji panel, then sends the new text to
 * the room. onCreate takes "account" and "jid" from the intent and finds the room in the service's
 * map. If that room is found but not joined, the activity finishes; if no room is found, room
 * stays null and the view stays empty. Read and edit states swap by visibility alone: edit shows
 * the edit field and the smile, OK and cancel buttons, while cancel and OK return to reading. OK
 * calls changeSubject on the UI thread and shows a toast on XMPPException.
 */
package com.dormerel.darkmode.android.room;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.emoji.EmojiController;
import com.dormerel.darkmode.android.emoji.EmojiEditText;
import com.dormerel.darkmode.android.emoji.EmojiTextView;
import com.dormerel.darkmode.android.emoji.model.StickerItem;
import com.dormerel.darkmode.android.emoji.listeners.OnEmojiClickListener;
import com.dormerel.darkmode.android.emoji.listeners.OnEmojiPopupDismissListener;
import com.dormerel.darkmode.android.emoji.listeners.OnKeyboardClosedListener;
import com.dormerel.darkmode.android.emoji.listeners.OnKeyboardShownListener;
import com.dormerel.darkmode.android.emoji.listeners.OnSoftKeyListener;
import com.dormerel.darkmode.android.emoji.listeners.OnStickerListener;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.util.AppSettings;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class SubjectActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the last subject read from the room or typed before OK.
     */
    String subject;
    String account;
    String jid;
    EmojiTextView subjectView;

    EmojiEditText subjectEdit;
    MultiUserChat room;
    Button editButton;
    Button okButton;
    Button cancelButton;
    private ImageView smileButton;
    private ViewGroup rootLayout;
    private EmojiController emojiPopup;
    /**
     * Sets up the toolbar, font size, buttons and room lookup, then builds the emoji panel last,
     * after subjectEdit and rootLayout exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppThemeMelody);
        setContentView(R.layout.subject);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbariix);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear);
        // The color is read once from AppSettings at creation, so a later change appears only on
        // the next open.
        linearLayout.setBackgroundColor(AppSettings.backgroundColor);

        subjectEdit=(EmojiEditText) findViewById(R.id.subject_edit);
        subjectEdit.setVisibility(View.GONE);

        subjectView=(EmojiTextView) findViewById(R.id.subject_view);
        subjectView.setVisibility(View.VISIBLE);
        // Sets the default size first, so the preference below only has to override it.
        subjectView.setTextSize(Integer
                        .parseInt(getResources().getString(R.string.DefaultFontSize)));
        subjectView.setTextColor(0xffed9b02);
        // The "FontSize" preference is stored as a string and defaults to the same resource; a
        // value that is not an integer, such as "12.5", throws NumberFormatException and the
        // default size stays.
        try {
            subjectView.setTextSize(Integer
                    .parseInt(prefs.getString(
                            "FontSize",
                            getResources().getString(
                                    R.string.DefaultFontSize))));
        } catch (NumberFormatException e) {
        }

        okButton=(Button) findViewById(R.id.ok);
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(this);

        cancelButton=(Button) findViewById(R.id.cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);

        editButton=(Button) findViewById(R.id.edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        smileButton = (ImageView) findViewById(R.id.smileImage);
        rootLayout = (ViewGroup) findViewById(R.id.linear);
        // emojiPopup is built only at the end of onCreate, and the smile button stays hidden until
        // edit mode, so any tap comes after the panel exists.
        smileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
            }
        });
        smileButton.setVisibility(View.GONE);

        MelodyService service=MelodyService.getInstance();
        account=getIntent().getStringExtra("account");
        jid=getIntent().getStringExtra("jid");
        // Only a room already in the service's map is used; a null subject becomes "" so both
        // views show empty text.
        if (service.getRooms(account).containsKey(jid)) {
            room = service.getRooms(account).get(jid);
            if(room.isJoined()) {
                subject = room.getSubject();
                if (subject == null) subject = "";
                subjectEdit.setText(subject);
                subjectView.setText(subject);
            } else finish();
        }

        // Runs even after finish() above, since finish only schedules the end of the activity and
        // does not return from onCreate.
        setupEmojiPopup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

     /**
      * The panel is anchored to rootLayout and types into subjectEdit. The emoji, sticker and soft
      * key callbacks do nothing, while keyboard shown and closed swap the smile icon between the
      * emoji image and the keyboard image.
      */
     private void setupEmojiPopup() {
            EmojiController.EmojiPanelBuilder builder = EmojiController.EmojiPanelBuilder.from(rootLayout);
            builder.setOnEmojiClickListener(new OnEmojiClickListener() {
                @Override
                public void onEmojiClick(View view) {
                }
            });
            builder.setOnStickerListener(new OnStickerListener() {
                @Override
                public void onSticker(StickerItem sticker) {
                }
            });
            builder.setOnKeyboardClosedListener(new OnKeyboardClosedListener() {
                @Override
                public void onKeyboardClosed() {
                    smileButton.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
                }
            });
            builder.setOnSoftKeyListener(new OnSoftKeyListener() {
                @Override
                public void onSoftKey(int i) {
                }
            });
            builder.setOnKeyboardShownListener(new OnKeyboardShownListener() {
                @Override
                public void onKeyboardShown() {
                    smileButton.setImageResource(R.drawable.emoji_people);
                }
            });
            builder.setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                @Override
                public void onEmojiPopupDismiss() {
                    emojiPopup.dismiss();
                }
            });
            emojiPopup = builder.build(subjectEdit);
        }

    /**
     * Compares the view against the three stored buttons by identity; any other view has no
     * effect.
     */
    public void onClick(View view) {
        if(view==editButton){
            // Starts editing from the text on screen rather than from the subject field.
            subjectEdit.setText(subjectView.getText().toString());
            subjectView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            smileButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            subjectEdit.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);

        } else if(view==cancelButton){
            subjectView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            // Resets the edit field to the text on screen, dropping edits that were never sent.
            subjectEdit.setText(subjectView.getText().toString());
            subjectEdit.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            smileButton.setVisibility(View.GONE);

        } else if(view==okButton){
            // subject takes the typed text even if changeSubject then fails, so it can differ from
            // the text on screen.
            subject=subjectEdit.getText().toString();
            // The view shows the new text only once the room took it. A failed changeSubject only
            // shows a toast, and with no stored room nothing is sent.
            try {
                if (room != null) {
                    // Runs on the UI thread, so the screen waits while it runs.
                    room.changeSubject(subject);
                    subjectView.setText(subject);
                }
            } catch (XMPPException e) {
                Toast.makeText(this,e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            // The read state comes back whether or not the change succeeded.
            subjectView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            subjectEdit.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            smileButton.setVisibility(View.GONE);
        }
    }

}
