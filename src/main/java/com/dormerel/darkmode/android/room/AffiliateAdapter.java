/*
 * Lists room affiliates by JID and lets a row change an affiliation by sending a MUC admin IQ of
 * type SET to the room. setAffiliates replaces the contents, and getView binds the JID text and
 * two icons. The status icon opens a menu of owner, admin, member and participant, and the remove
 * icon steps the affiliation down one level. Each change goes over the connection of
 * MelodyService.currentAccount and is followed by an UPDATE broadcast with updatex=true, which
 * AdminListFragment uses to refetch. The rows change only when a later setAffiliates call arrives.
 */
package com.dormerel.darkmode.android.room;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.android.mymenu.ItemMenu;
import com.dormerel.darkmode.android.mymenu.MenuEntry;
import com.dormerel.darkmode.android.talk.MeloDyTalkApp;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;

public class AffiliateAdapter extends ArrayAdapter<Affiliate> {

    private MultiUserChat room;
    private Context context;

    public AffiliateAdapter(Context context, MultiUserChat room) {
        // R.id.item fills the resource slot of ArrayAdapter, but getView is overridden and
        // inflates its own layout, so rows never use it.
        super(context, R.id.item);
        this.context = context;
        this.room = room;
    }

    /**
     * Clears first, so the list holds only the given collection, in its iteration order.
     */
    public void setAffiliates(Collection<Affiliate> affiliates) {
        clear();
        for (Affiliate a : affiliates) {
            add(a);
        }
    }

    /**
     * Entries are matched below by title text against the same resource strings used to build
     * them, not by id, so the four titles must stay distinct.
     */
    private void showMenu(View view, final String jid) {
        final ItemMenu menu = new ItemMenu(context, 1);
        
        final MenuEntry menuEntryOwner = new MenuEntry(2, MeloDyTalkApp.getResString(R.string.owner));
        final MenuEntry menuEntryAdmin = new MenuEntry(3, MeloDyTalkApp.getResString(R.string.admin));
        final MenuEntry menuEntryMember = new MenuEntry(3, MeloDyTalkApp.getResString(R.string.member));
        final MenuEntry menuEntryParticipant = new MenuEntry(3, MeloDyTalkApp.getResString(R.string.participant));

        menu.addEntry(menuEntryOwner);
        menu.addEntry(menuEntryAdmin);
        menu.addEntry(menuEntryMember);
        menu.addEntry(menuEntryParticipant);
        menu.setOnMenuItemSelectedListener(new ItemMenu.OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemSelected(ItemMenu itemMenu, final int i, final int radialCommand) {
                MenuEntry menuEntry = menu.getEntry(i);

                if (menuEntry.getTitle().equals(MeloDyTalkApp.getResString(R.string.owner))) {
                    // Each branch builds the same IQ and differs only in the affiliation string:
                    // owner, admin, member, or "none" for participant.
                    MUCAdmin.Item owner = new MUCAdmin.Item("owner", null);
                    owner.setJid(jid);
                    MUCAdmin muc = new MUCAdmin();
                    muc.setType(IQ.Type.SET);
                    muc.setTo(room.getRoom());
                    muc.addItem(owner);
                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(muc);
                } else if (menuEntry.getTitle().equals(MeloDyTalkApp.getResString(R.string.admin))) {
                    MUCAdmin.Item admin = new MUCAdmin.Item("admin", null);
                    admin.setJid(jid);
                    MUCAdmin muc = new MUCAdmin();
                    muc.setType(IQ.Type.SET);
                    muc.setTo(room.getRoom());
                    muc.addItem(admin);
                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(muc);
                } else if (menuEntry.getTitle().equals(MeloDyTalkApp.getResString(R.string.member))) {
                    MUCAdmin.Item member = new MUCAdmin.Item("member", null);
                    member.setJid(jid);
                    MUCAdmin muc = new MUCAdmin();
                    muc.setType(IQ.Type.SET);
                    muc.setTo(room.getRoom());
                    muc.addItem(member);
                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(muc);
                } else if (menuEntry.getTitle().equals(MeloDyTalkApp.getResString(R.string.participant))) {
                    // The participant entry maps to the affiliation "none".
                    MUCAdmin.Item participant = new MUCAdmin.Item("none", null);
                    participant.setJid(jid);
                    MUCAdmin muc = new MUCAdmin();
                    muc.setType(IQ.Type.SET);
                    muc.setTo(room.getRoom());
                    muc.addItem(participant);
                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(muc);
                }

                // Sent after any selection, even when no title matched and no IQ was sent.
                Intent updateIntent = new Intent("com.dormerel.darkmode.android.UPDATE");
                updateIntent.putExtra("updatex", true);
                context.sendBroadcast(updateIntent);
            }
        });
        menu.show(view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Affiliate entry = this.getItem(position);
        MelodyService.getInstance().refreshState();
        final String jid = entry.getJid();
        final String affiliation = entry.getAffiliation();

        View row=convertView;
        // Recycled rows keep their old views, so every listener below is set again here to capture
        // this row's jid and affiliation.
        if(row==null) {
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row=inflater.inflate(R.layout.room, null);
        }

        TextView textView= (TextView) row.findViewById(R.id.namex);
        RelativeLayout ccc= (RelativeLayout) row.findViewById(R.id.ccc);

        textView.setText(jid);
        ccc.setVisibility(View.GONE);
        textView.setTextSize(12);

        ImageView removebtn = (ImageView) row.findViewById(R.id.room_dell);
        ImageView statusIcon = (ImageView) row.findViewById(R.id.status_iconx);

        removebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the affiliation down one level: owner or admin become member, and member
                // or outcast become none. For example, an admin tapped once becomes member, and
                // after the list reloads a second tap makes it none. Any other affiliation keeps
                // the empty string, and the item carries that.
                String newaffiliation = "";
                if (affiliation.equals("owner") || affiliation.equals("admin")) {
                    newaffiliation = "member";
                } else if (affiliation.equals("member") || affiliation.equals("outcast")) {
                    newaffiliation = "none";
                }

                MUCAdmin.Item item = new MUCAdmin.Item(newaffiliation, null);
                item.setJid(jid);

                MUCAdmin muc = new MUCAdmin();
                muc.setType(IQ.Type.SET);
                muc.setTo(room.getRoom());
                muc.addItem(item);
                MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(muc);
                Intent updateIntent = new Intent("com.dormerel.darkmode.android.UPDATE");
                updateIntent.putExtra("updatex", true);
                context.sendBroadcast(updateIntent);
            }
        });
        // Returning true consumes the long press, so the click that opens the menu is not fired as
        // well.
        statusIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(context, "حذف", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view, jid);
            }
        });
        // As with the status icon, the long press only shows a toast and is consumed.
        removebtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(context,R.string.edited, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        return row;
    }

}
