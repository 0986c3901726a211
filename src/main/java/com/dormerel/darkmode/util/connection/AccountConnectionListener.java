/*
 * Receives connection events for one account and asks the service to recompute its state on a
 * close, an error close and a successful reconnection. Errors are also logged, prefixed with the
 * account.
 */
package com.dormerel.darkmode.util.connection;

import android.util.Log;

import com.dormerel.darkmode.android.kmal.MelodyService;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Follows one account's connection: when it closes or comes back, the service's state is brought
 * up to date.
 */
public class AccountConnectionListener implements ConnectionListener {
    private final MelodyService service;
    private final String account;

    public AccountConnectionListener(MelodyService service, String account) {
        this.service = service;
        this.account = account;
    }

    public void connectionClosed() {
        service.refreshState();
    }

    public void connectionClosedOnError(Exception e) {
        Log.e("ConListener", account + ": " + e.getMessage());
        service.refreshState();
    }

    /**
     * A countdown tick changes no state, so nothing is done here.
     */
    public void reconnectingIn(int seconds) {
    }

    public void reconnectionSuccessful() {
        service.refreshState();
    }

    public void reconnectionFailed(Exception e) {
        // Only logged; the service state is not refreshed on this event.
        Log.e("ConListener", account + ": " + e.getMessage());
    }
}
