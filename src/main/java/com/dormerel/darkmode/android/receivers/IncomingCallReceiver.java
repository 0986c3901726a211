/*
 * Takes an incoming SIP call for the account named in the intent's "account" extra and hands it to
 * the service. With no such extra, no SipManager for the account, or no call object, nothing
 * happens; a SipException is only logged.
 */
package com.dormerel.darkmode.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.util.Log;

import com.dormerel.darkmode.android.kmal.MelodyService;

public class IncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String account = intent.getStringExtra("account");

        if (account == null) {
            return;
        }

        try {
            MelodyService melodyService = MelodyService.getInstance();
            SipManager sipManager = melodyService.getSipManager(account);
            if (sipManager != null) {
                // The call is read from this same broadcast intent, and no call listener is
                // attached here.
                SipAudioCall incomingCall = sipManager.takeAudioCall(intent, null);
                if(incomingCall != null){
                    melodyService.handleIncomingCall(incomingCall);
                }
            }
        } catch (SipException e) {
            Log.e("IncomingListener", e.getLocalizedMessage());
        }
    }
}
