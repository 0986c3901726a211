/*
 * Shows the entries' titles in a PopupMenu. Each entry's position becomes both its item id and its
 * order, and the click handler maps the id back to the entry to pass on its command. The popup is
 * rebuilt on every show, so entries added later appear the next time it opens.
 */
package com.dormerel.darkmode.android.mymenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of the entries' titles at a view. Choosing one calls the listener with the entry's index
 * and its command number.
 */
public class ItemMenu {
    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(ItemMenu itemMenu, int index, int radialCommand);
    }

    private final Context context;
    private final List<MenuEntry> entries = new ArrayList<MenuEntry>();
    /**
     * Called without a null check, so it must be set before any item is chosen.
     */
    private OnMenuItemSelectedListener listener;

    /** The id names the menu for its caller; the popup does not use it. */
    public ItemMenu(Context context, int id) {
        this.context = context;
    }

    public void addEntry(MenuEntry entry) {
        entries.add(entry);
    }

    public MenuEntry getEntry(int index) {
        return entries.get(index);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        for (int i = 0; i < entries.size(); i++) {
            // Item id and order both equal the list index, so ids start at 0 and follow insertion
            // order.
            popup.getMenu().add(Menu.NONE, i, i, entries.get(i).getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int index = item.getItemId();
                // The index is the item id, so it matches getEntry(index) for the chosen entry.
                listener.onMenuItemSelected(ItemMenu.this, index, entries.get(index).command);
                return true;
            }
        });
        popup.show();
    }
}
