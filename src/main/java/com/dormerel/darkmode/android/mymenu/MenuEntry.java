/*
 * An immutable pair of title and command number; command is package-visible so ItemMenu reads it
 * directly.
 */
package com.dormerel.darkmode.android.mymenu;

/**
 * One entry of an ItemMenu: its title, and the command number that the listener receives.
 */
public class MenuEntry {
    final int command;
    private final String title;

    public MenuEntry(int command, String title) {
        this.command = command;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
