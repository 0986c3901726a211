/*
 * Supplies the room's member list to AffiliateListFragment, with "Members" as the error toast
 * prefix; the request runs on the fragment's worker thread.
 */
package com.dormerel.darkmode.android.room;

import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * This tab lists the room's members.
 */
public class MemberListFragment extends AffiliateListFragment {
    @Override
    String label() {
        return "Members";
    }

    @Override
    Collection<Affiliate> load(MultiUserChat room) throws XMPPException {
        return room.getMembers();
    }
}
