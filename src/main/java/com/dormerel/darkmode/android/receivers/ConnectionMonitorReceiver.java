/*
 * Reacts to connectivity broadcasts by walking every enabled account in the provider and either
 * tearing connections down or starting one background reconnect loop. If the active network is
 * missing or not connected, each enabled account gets a CONNECTION_CLOSED broadcast, and its
 * listener is told of the error. A message is then shown and the service disconnects. If a network
 * is up and the account already has a connection, a thread calls connect every 10 seconds until
 * the service reports connected, and an UPDATE broadcast follows. The reconnecting flag is shared
 * with that thread and keeps a second loop from starting while one runs.
 */
package com.dormerel.darkmode.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dormerel.darkmode.android.dbsqlitfor.MelodyProvider;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.util.MessageUtils;
import com.dormerel.darkmode.util.connection.AccountConnectionListener;

public class ConnectionMonitorReceiver extends BroadcastReceiver {
    /**
     * Kept per receiver object: after the first call clears it, every later broadcast to the same
     * object is handled.
     */
    private boolean skipInitial = true;
    /**
     * Volatile because the retry thread clears it while onReceive reads and sets it on the main
     * thread.
     */
    private volatile boolean reconnecting = false;

    public void onReceive(Context context, Intent intent) {
        // The first broadcast received is ignored
        if (skipInitial) {
            Log.e("netnetnet111","");
            skipInitial = false;
            return;
        }
        Log.e("netnetnet22","");

        final MelodyService melodyService = MelodyService.getInstance();

        ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        Log.e("netnetnet333", String.valueOf(netInfo));
        // Only rows whose enabled column is '1' are walked; the selection is a literal with no
        // arguments.
        Cursor userAccountsCursor = melodyService.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        
        // A null or empty cursor ends handling here, and an existing cursor is closed first.
        if (userAccountsCursor == null || userAccountsCursor.getCount() <= 0) {
            if (userAccountsCursor != null) {
                userAccountsCursor.close();
            }
            return;
        }
        
        userAccountsCursor.moveToFirst();
        
        do {
            String account = userAccountsCursor.getString(userAccountsCursor.getColumnIndex("jid")).trim();
            // netInfo is read once before the loop, so every account takes the same branch for one
            // broadcast; with two enabled accounts and no network, disconnect runs twice.
            if (netInfo == null || !netInfo.isConnected()) {
                Intent connectivityIntent = new Intent("com.dormerel.darkmode.android.CONNECTION_CLOSED");
                connectivityIntent.putExtra("msg","تم قطع الاتصال");
                context.sendBroadcast(connectivityIntent);
                AccountConnectionListener cl = melodyService.getConnectionListener(account);
                if(cl != null){
                    cl.connectionClosedOnError(new Exception("انقطع الاتصال!"));
                }
                MessageUtils.showMessage(context, "انقطع الاتصال!");
                melodyService.disconnect();
            } else if (melodyService.getConnection(account) != null && !reconnecting) {
                reconnecting = true;
                // Retry every 10 seconds until connected
                Thread th = new Thread() {
                    @Override
                    public void run(){
                        // The loop ends only when isConnected returns true; an interrupted sleep
                        // is swallowed and the loop goes on.
                        while (!melodyService.isConnected()) {
                            melodyService.connect();
                            Log.e("ConListener", "Trying to connect11111111111111");
                            try {
                                Thread.sleep(10000);
                            } catch (Exception ie) {
                            } // ignore
                        }
                        // A later return of the network starts a new loop.
                        reconnecting = false;
    
                    }
                };
                th.start();
                // This UPDATE carries no updatex extra, so receivers that need updatex=true, such
                // as AdminListFragment, ignore it.
                Intent updateIntent = new Intent("com.dormerel.darkmode.android.UPDATE");
                context.sendBroadcast(updateIntent);
            }
        } while (userAccountsCursor.moveToNext());
        userAccountsCursor.close();
    }
}
