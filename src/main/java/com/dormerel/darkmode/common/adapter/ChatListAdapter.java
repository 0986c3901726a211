/*
 * Builds the chat list for a search text by walking every enabled account in the provider and
 * skipping those without an authenticated connection. Each remaining account adds its roster
 * contacts, roster group names and joined rooms as rows. Every candidate row passes through the
 * private add, which applies the case-insensitive match and copies the checked state from the
 * service's selected JIDs. getView then draws that state onto the platform's checked-row layout.
 */
package com.dormerel.darkmode.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.dormerel.darkmode.android.dbsqlitfor.MelodyProvider;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.common.ChatListItem;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;

/**
 * The chat list rows of every connected account: its roster contacts, its roster groups and its
 * joined rooms. A row is checked while its address is among the service's selected JIDs.
 */
public class ChatListAdapter extends ArrayAdapter<ChatListItem> {

    public ChatListAdapter(Context context) {
        // The platform checked-row layout renders each item's toString, which is its address, into
        // a CheckedTextView, and getView relies on that view type.
        super(context, android.R.layout.simple_list_item_checked);
    }

    /** Rebuilds the rows, keeping those whose address contains the text in any case. */
    public void filter(String text) {
        // Starts from empty, so each call replaces the rows rather than appending; an empty text
        // matches every address, since every string contains it.
        clear();
        MelodyService service = MelodyService.getInstance();
        String wanted = text.toLowerCase();
        Cursor accounts = getContext().getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null,
                "enabled = ?", new String[] {"1"}, null);
        while (accounts.moveToNext()) {
            String account = accounts.getString(accounts.getColumnIndex("jid")).trim();
            XMPPConnection connection = service.getConnection(account);
            // Accounts that are disconnected or not yet logged in contribute no rows at all.
            if (connection == null || !connection.isAuthenticated()) {
                continue;
            }
            Roster roster = connection.getRoster();
            for (RosterEntry entry : roster.getEntries()) {
                add(wanted, new ChatListItem(account, entry.getUser(), ChatListItem.CONTACT, entry));
            }
            for (RosterGroup group : roster.getGroups()) {
                // Groups carry no roster entry; the group name stands in the address slot.
                add(wanted, new ChatListItem(account, group.getName(), ChatListItem.GROUP, null));
            }
            for (String room : service.getRooms(account).keySet()) {
                add(wanted, new ChatListItem(account, room, ChatListItem.CONFERENCE, null));
            }
        }
        accounts.close();
    }

    private void add(String wanted, ChatListItem item) {
        if (item.getJid().toLowerCase().contains(wanted)) {
            // Checked only when the exact address is in the selection, with case counted, even
            // though the filter itself ignores case.
            item.setChecked(MelodyService.getInstance().getSelectedJids().contains(item.getJid()));
            add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Sets the check from the item's flag, so a recycled row view never keeps the check of the
        // row it showed before.
        row.setChecked(getItem(position).isChecked());
        return row;
    }
}
