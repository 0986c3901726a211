/*
 * Hosts four tabs for a room's owners, admins, members and blocked users, plus a dialog that sets
 * the affiliation of any JID. onCreate copies "group" and "account" from the launching intent into
 * static fields before building the pager, because the tab fragments read Owner.account and
 * Owner.group when they create their views. The add dialog sends a MUC admin IQ of type SET to the
 * room over that account's connection. It then broadcasts UPDATE with updatex=true so listening
 * fragments reload. The toolbar arrow and the home menu item both finish the activity.
 */
package com.dormerel.darkmode.android.room;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;

public class Owner extends AppCompatActivity {
    private MultiUserChat room;
    private ViewPager pager;
    private TabLayout tabs;

    /**
     * Static, so the Owner that last ran onCreate decides which room every tab fragment shows.
     */
    public static String group;
    public static String account;

    /**
     * Keeps two parallel lists that addFragment grows together, so position i gives the i-th
     * fragment and its title.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }
    }

    /**
     * The order of the addFragment calls is the tab order: owners, admins, members, blocked.
     */
    private void setupViewPager(ViewPager viewPager)
    {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new OwnerListFragment(), getString(R.string.ListOwner));
        adapter.addFragment(new AdminListFragment(), getString(R.string.ListAdmins));
        adapter.addFragment(new MemberListFragment(), getString(R.string.ListMembers));
        adapter.addFragment(new BlockedListFragment(), getString(R.string.ListBlocks));
        viewPager.setAdapter(adapter);
    }

    private void showAddDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View setView = inflater.inflate(R.layout.set_affiliate_dialog, (ViewGroup) findViewById(R.id.set_affiliate_dialog));

        final EditText jid = (EditText) setView.findViewById(R.id.jid);
        // The four labels map to affiliations in onClick below: owner, admin, member, and outcast
        // for blocked.
        String[] itemsForSpinner = {getString(R.string.owner), getString(R.string.admin), getString(R.string.member), getString(R.string.Blocked)};

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, itemsForSpinner);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_textview);
        final Spinner spinner = (Spinner) setView.findViewById(R.id.spinner);
        spinner.setAdapter(spinnerAdapter);

        builder.setView(setView);
        Button positiveButton = (Button) setView.findViewById(R.id.positive_button);
        Button closeButton = (Button) setView.findViewById(R.id.close_button);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        positiveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The label is compared with the same resource strings that filled the spinner; a
                // label that matches none leaves the type empty.
                String spinnerItem = (String) spinner.getSelectedItem();
                String type;

                if(spinnerItem.equals(getString(R.string.owner))) {
                    type = "owner";
                } else if (spinnerItem.equals(getString(R.string.admin))) {
                    type = "admin";
                }  else if (spinnerItem.equals(getString(R.string.member))) {
                    type = "member";
                }  else if (spinnerItem.equals(getString(R.string.Blocked))) {
                    type = "outcast";
                } else {
                    type = "";
                }

                MUCAdmin.Item item = new MUCAdmin.Item(type, null);
                item.setJid(jid.getText().toString());

                MUCAdmin muc = new MUCAdmin();
                muc.setType(IQ.Type.SET);
                muc.setTo(room.getRoom());
                muc.addItem(item);
                // The dialog closes before the IQ is sent, so if sendPacket fails the dialog is
                // already gone.
                dialog.cancel();
                // Sends over the static account taken from the intent, not over
                // MelodyService.currentAccount as AffiliateAdapter does.
                MelodyService.getInstance().getConnection(account).sendPacket(muc);

                Intent updateIntent = new Intent("com.dormerel.darkmode.android.UPDATE");
                updateIntent.putExtra("updatex", true);
                sendBroadcast(updateIntent);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        group = getIntent().getStringExtra("group");
        account = getIntent().getStringExtra("account");
        // Looked up before super.onCreate; a group missing from the map leaves room null, which
        // matters only when the dialog sends.
        room = MelodyService.getInstance().getRooms(account).get(group);
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppThemeMelody);
        setContentView(R.layout.listmuc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbariix);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The pager gets its adapter before tabs.setupWithViewPager, which reads the adapter's
        // page titles for the tab labels.
        pager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(pager);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.muc_users, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId){
            // The up button; it and the toolbar navigation listener both finish the activity.
            case android.R.id.home:
                finish();
                return true;
            // The add item from the muc_users menu opens the affiliation dialog.
            case R.id.add:
                showAddDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
