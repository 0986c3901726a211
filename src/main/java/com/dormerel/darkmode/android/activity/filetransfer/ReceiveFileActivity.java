/*
 * Shows the pending incoming file-transfer offer held by MelodyService and lets the user accept or
 * reject it. onCreate fetches the request and wires both buttons only when one exists. Accepting
 * starts a background thread that accepts the offer, saves the file into the Download folder and
 * reports the status through MessageUtils once a second until the transfer is done. Rejecting,
 * like the home button, declines the offer, and the activity finishes right after either choice
 * while the transfer thread keeps running.
 */
package com.dormerel.darkmode.android.activity.filetransfer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerel.darkmode.R;
import com.dormerel.darkmode.android.kmal.MelodyService;
import com.dormerel.darkmode.util.AppSettings;
import com.dormerel.darkmode.util.MessageUtils;

import java.io.File;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class ReceiveFileActivity extends Activity implements View.OnClickListener {

    private FileTransferRequest request;
    private Button acceptButton;
    private Button rejectButton;
    /**
     * Computed once, when the class is loaded.
     */
    private final static String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";

    /**
     * Clicks on any other view return early without finishing.
     */
    public void onClick(View view) {
        if (view == acceptButton) {
            // Accepting and polling run off the UI thread; the thread keeps its own reference to
            // request after the activity finishes.
            new Thread() {
                public void run() {
                    try {
                        // Creates the folder and any missing parents; if the folder already
                        // exists, this does nothing.
                        new File(downloadDir).mkdirs();

                        // keep only the last path segment so the sender cannot write outside the download folder
                        File file = new File(downloadDir + "/" + new File(String.valueOf(request.getFileName())).getName());
                        IncomingFileTransfer transfer = request.accept();

                        transfer.recieveFile(file);

                        String name = request.getFileName();

                        // The status is reported once per second while the transfer runs; an
                        // interrupt only cuts one wait short.
                        while (!transfer.isDone()) {
                            MessageUtils.notifyTransferStatus(name, transfer.getStatus());
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // One more report after completion, so the last notification carries the
                        // final status.
                        MessageUtils.notifyTransferStatus(name, transfer.getStatus());

                    } catch (final Exception e) {
                        // Any failure, including in accept, is reported as an error under the
                        // requested file name.
                        MessageUtils.notifyTransferStatus(request.getFileName(), FileTransfer.Status.error);
                    }
                }
            }.start();
        } else if (view == rejectButton)
            request.reject();
        else
            return;
        // Runs for both accept and reject, without waiting for the transfer thread.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the layout inflates with it.
        setTheme(AppSettings.darkMode ? R.style.AppThemeDark : R.style.AppThemeLight);
        setContentView(R.layout.receive_file);
        setTitle(R.string.AcceptFile);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        LinearLayout linear = (LinearLayout) findViewById(R.id.linear);
        linear.setBackgroundColor(AppSettings.backgroundColor);
        Log.e("RECEIVEFILE", "sdfsdf");
        // When no request is pending, the fields stay empty and the buttons get no listener, so
        // tapping them does nothing.
        request = MelodyService.getInstance().getFileTransferRequest();
        if (request != null) {

            ((TextView) findViewById(R.id.from)).setText("" + request.getRequestor());
            ((TextView) findViewById(R.id.name)).setText("" + request.getFileName());
            ((TextView) findViewById(R.id.size)).setText("" + request.getFileSize());
            ((TextView) findViewById(R.id.mime)).setText("" + request.getMimeType());
            ((TextView) findViewById(R.id.desc)).setText("" + request.getDescription());

            acceptButton = (Button) findViewById(R.id.ok);
            acceptButton.setOnClickListener(this);

            rejectButton = (Button) findViewById(R.id.cancel);
            rejectButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation declines any pending offer before closing.
        if (item.getItemId() == android.R.id.home) {
            if (request != null) {
                request.reject();
            }
            finish();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
