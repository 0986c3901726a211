/*
 * Lets the user choose a chat target for content shared into the app through the launching intent.
 * ChatListAdapter supplies the chat list, which is filtered again on every edit of the search
 * field. Tapping a group or broadcast toggles its JID in the service's selection and keeps the
 * screen open. Tapping a contact or conference either sends plain text at once or passes the
 * shared stream URI to ActivityChatDetails, then closes. When the service is missing or
 * disconnected, a label replaces the list.
 */
package com.dormerel.darkmode.android.activity.filetransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.Chats.ActivityChatDetails;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.util.AppSettings;
import com.dormerel.darkmode.common.ChatListItem;
import com.dormerel.darkmode.common.adapter.ChatListAdapter;

public class SendToActivity extends AppCompatActivity {

    /**
     * May be null; it is checked before the list is shown.
     */
    private MelodyService service;
    private ChatListAdapter adapter;

    /**
     * Filtering first and then notifying makes the list redraw with the new subset.
     */
    private void filterContacts(String filter) {
        adapter.filter(filter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = MelodyService.getInstance();

        final Intent intent = getIntent();

        setContentView(R.layout.send_to);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (intent != null) {
            // A true "toll" extra marks a forward and swaps the toolbar title.
            final boolean forward = intent.getBooleanExtra("toll", false);
            if (forward)
                toolbar.setTitle("اعادة توجيه");
        }
        LinearLayout linear = (LinearLayout) findViewById(R.id.linear);
        linear.setBackgroundColor(AppSettings.backgroundColor);
        // The adapter starts unfiltered; it is loaded by filterContacts("") only when the service
        // is connected.
        adapter = new ChatListAdapter(this);

        final TextView label = (TextView) findViewById(R.id.label);

        final EditText searchField = (EditText) findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the list again with the full current text.
                filterContacts(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final String type = intent.getType();
                final ChatListItem item = (ChatListItem) parent.getItemAtPosition(position);
                final String address = item.getJid();
                final String account = item.getAccount();
                // Groups and broadcasts are multi-select targets, so tapping them toggles a
                // selection instead of sending.
                if (item.isGroup() || item.isBroadcast()) {
                    // toggle the item in the service's selection
                    if (item.isChecked()) {
                        // Loops until no copy of the address remains, so repeated entries are all
                        // cleared.
                        while (service.getSelectedJids().contains(address)) {
                            service.getSelectedJids().remove(address);
                        }
                        item.setChecked(false);
                    } else {
                        service.getSelectedJids().add(address);
                        item.setChecked(true);
                    }
                    // Filtering again with the current search text redraws the check marks without
                    // losing the filter.
                    filterContacts(searchField.getText().toString());
                } else if (item.isContact() || item.isConference()) {
                    String jid;
                    // A conference is addressed by the item's own JID, while a contact is
                    // addressed by the user of its roster entry.
                    if (item.isConference()) {
                        jid = item.getJid();
                    } else {
                        jid = item.getEntry().getUser();
                    }
                    // Any other type takes the stream path; for example, image/png forwards
                    // EXTRA_STREAM.
                    if (type.equals("text/plain")) {
                        // Text is sent here immediately, and then the chat opens.
                        service.sendMessage(jid, intent.getStringExtra(Intent.EXTRA_TEXT));
                        Intent i = new Intent(SendToActivity.this, ActivityChatDetails.class);
                        i.putExtra("account", account);
                        i.putExtra("jid", jid);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } else {
                        // The stream is not sent here; it travels to the chat screen as intent
                        // data with ACTION_SEND and the "file" flag.
                        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                        Intent i = new Intent(SendToActivity.this, ActivityChatDetails.class);
                        i.putExtra("account", account);
                        i.putExtra("jid", jid);
                        i.putExtra("file", true);
                        i.setAction(Intent.ACTION_SEND);
                        i.setData(stream);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    // Only a single contact or conference target closes the screen; group and
                    // broadcast taps leave it open for more selections.
                    finish();
                }
            }
        });

        // Without a connected service, the label is shown instead of the list, and the adapter is
        // never filtered.
        if (service == null || !service.isConnected()) {
            label.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // Loads the list with an empty filter string.
            filterContacts("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and true is returned for every item, so no item is passed on to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
