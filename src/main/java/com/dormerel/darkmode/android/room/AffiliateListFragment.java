/*
 * Subclasses pick which affiliation list to fetch and the label for error toasts. onCreateView
 * finds the room in MelodyService through Owner's static account and group, then sets an
 * AffiliateAdapter on the list. onResume registers the UPDATE receiver and loads once; onPause
 * unregisters it. Each load runs on a new thread and posts either the result or a toast to the UI
 * thread.
 */
package com.dormerel.darkmode.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;

import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A tab that lists one affiliation of the room, as AdminListFragment does for admins, and reloads
 * whenever an UPDATE broadcast carries updatex=true.
 */
public abstract class AffiliateListFragment extends Fragment {

    /**
     * Null when Owner's group is not a joined room of that account; loading then does nothing.
     */
    private MultiUserChat room;
    private ListView listView;
    private BroadcastReceiver updateReceiver;

    /** The prefix of the toast that shows a refused request. */
    abstract String label();

    abstract Collection<Affiliate> load(MultiUserChat room) throws XMPPException;

    private void loadAffiliates()
    {
        Thread t = new Thread(){
            public void run(){
                final Activity activity = getActivity();
                // Without a room, the thread ends without touching the list.
                if(room!=null) {
                    try {
                        // load() asks the server and blocks, which is why it runs on this thread.
                        final Collection<Affiliate> result = load(room);
                        // The list view belongs to the UI thread, so the adapter is updated there.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((AffiliateAdapter) listView.getAdapter()).setAffiliates(result);
                            }
                        });
                    } catch (final XMPPException e) {
                        // A refused request is shown as the label followed by the server's
                        // message, e.g. "Owners: " and then that message.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, label() + ": " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };
        t.start();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new receiver is made on each resume, and onPause unregisters that same object.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("updatex", false)){
                    loadAffiliates();
                }
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.dormerel.darkmode.android.UPDATE"));
        // The list also reloads on every resume, not only on a broadcast.
        loadAffiliates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        room = MelodyService.getInstance().getRooms(Owner.account).get(Owner.group);

        // Inflated without a parent, so the layout's root layout parameters are not applied.
        View view=inflater.inflate(R.layout.listmuc_admin,null);
        listView = (ListView)view.findViewById(R.id.muc);
        listView.setDividerHeight(3);

        listView.setAdapter(new AffiliateAdapter(getActivity(), room));

        return view;
    }
}
