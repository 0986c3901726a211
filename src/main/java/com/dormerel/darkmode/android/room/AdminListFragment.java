/*
 * Shows the admins of the room chosen by Owner.account and Owner.group, and reloads the list on
 * each resume and on an UPDATE broadcast with updatex=true. onCreateView looks up the room and
 * binds an AffiliateAdapter. loadAdmins fetches admins on a new thread and passes the result to
 * that adapter on the UI thread, or shows a toast on XMPPException. The update receiver lives only
 * from onResume to onPause, so broadcasts sent while the fragment is paused cause no reload.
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

public class AdminListFragment extends Fragment {

    private MultiUserChat room;
    private ListView listView;
    private BroadcastReceiver updateReceiver;

    /**
     * Each call starts its own thread, so two quick broadcasts can run two fetches, and whichever
     * posts last sets the list.
     */
    private void loadAdmins()
    {
        // room.getAdmins() runs on this thread; only its result is posted to the UI thread.
        Thread t = new Thread(){
            public void run(){
                final Activity activity = getActivity();
                // A null room skips the fetch and leaves the list as it was.
                if(room!=null) {
                    try {
                        final Collection<Affiliate> result = room.getAdmins();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((AffiliateAdapter) listView.getAdapter()).setAffiliates(result);
                            }
                        });
                    } catch (final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Admins: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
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
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new receiver is made on each resume, and the one held in updateReceiver is the one
        // onPause unregisters, so the two calls must stay paired.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean updatex = intent.getBooleanExtra("updatex", false);
                if (updatex){
                    loadAdmins();
                }
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.dormerel.darkmode.android.UPDATE"));
        // Loads once on every resume even without a broadcast, so returning to the tab refreshes
        // it.
        loadAdmins();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        // Reads the statics that Owner.onCreate sets, so this fragment relies on an Owner having
        // been created first.
        room = MelodyService.getInstance().getRooms(Owner.account).get(Owner.group);

        View view=inflater.inflate(R.layout.listmuc_admin,null);
        listView = (ListView)view.findViewById(R.id.muc);
        listView.setDividerHeight(3);

        listView.setAdapter(new AffiliateAdapter(getActivity(), room));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

}
