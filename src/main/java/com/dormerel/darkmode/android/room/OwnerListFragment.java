/*
 * Supplies the room's owner list to AffiliateListFragment, with "Owners" as the error toast
 * prefix; the request runs on the fragment's worker thread.
 */
package com.dormerel.darkmode.android.room;

import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * This tab lists the room's owners.
 */
public class OwnerListFragment extends AffiliateListFragment {
    @Override
    String label() {
        return "Owners";
    }

    @Override
    Collection<Affiliate> load(MultiUserChat room) throws XMPPException {
        return room.getOwners();
    }
}
