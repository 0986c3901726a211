/*
 * Shows short toasts and posts file transfer status notifications, using the running service as
 * the context for the notifications.
 */
package com.dormerel.darkmode.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

public class MessageUtils {
    /**
     * Channel id shared by every transfer notification.
     */
    private static final String TRANSFERS = "transfers";

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each file has one notification, tagged with its name, so a new status replaces the last.
     */
    public static void notifyTransferStatus(String name, FileTransfer.Status status) {
        Context context = MelodyService.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android keeps an existing channel with the same id rather than creating a second one, so
        // this runs on every call instead of once at start-up.
        manager.createNotificationChannel(new NotificationChannel(TRANSFERS,
                context.getString(R.string.AcceptFile), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(context, TRANSFERS)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(name)
                .setContentText(status.toString())
                .build();
        // The id is always 0, so the tag alone tells notifications apart; two transfers of files
        // with the same name share, and overwrite, one notification.
        manager.notify(name, 0, notification);
    }
}
