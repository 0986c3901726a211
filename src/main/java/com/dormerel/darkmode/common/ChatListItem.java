/*
 * Holds one selectable row of the chat list: the owning account, the row's address, which of three
 * kinds it is, and for contacts the roster entry. The kind is fixed at construction and read only
 * through the is tests. Only the checked flag changes afterwards: whoever builds the list sets it,
 * and it is read when the row is drawn.
 */
package com.dormerel.darkmode.common;

import org.jivesoftware.smack.RosterEntry;

/**
 * One row of the chat list: a roster contact, a roster group (addressed by its name) or a joined
 * room of an account.
 */
public class ChatListItem {
    public static final int CONTACT = 0;
    public static final int GROUP = 1;
    public static final int CONFERENCE = 2;

    private final String account;
    private final String jid;
    private final int type;
    private final RosterEntry entry;
    /**
     * Starts false and is the only field that changes after construction; the list builder sets it
     * from the current selection.
     */
    private boolean checked;

    public ChatListItem(String account, String jid, int type, RosterEntry entry) {
        this.account = account;
        this.jid = jid;
        this.type = type;
        this.entry = entry;
    }

    public String getAccount() {
        return account;
    }

    public String getJid() {
        return jid;
    }

    /** The roster entry of a contact row; null for other rows. */
    public RosterEntry getEntry() {
        return entry;
    }

    public boolean isContact() {
        return type == CONTACT;
    }

    public boolean isGroup() {
        return type == GROUP;
    }

    public boolean isConference() {
        return type == CONFERENCE;
    }

    /** The app keeps no broadcast lists, so no row is one. */
    public boolean isBroadcast() {
        return false;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        // Returns the address alone, so a list that draws rows by their text shows the JID, group
        // name or room address.
        return jid;
    }
}
