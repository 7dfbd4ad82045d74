/*
 * An IntentService that downloads one URI per queued intent to a file on its worker thread and
 * reports each stage as a local broadcast carrying the request's extras. Cancel intents are
 * handled at once in onStartCommand on the main thread. A cancel either flags the running download
 * through the shared volatile cancelled flag and the current listener, or records the URI in
 * queuedCancels so onHandleIntent later skips that request. onHandleIntent records the current URI
 * and timestamp, checks for a queued cancel, then calls download. download resolves the
 * destination, holds a WiFi lock and hands a ProgressListener to UrlDownloader. Each progress
 * report turns into a PROGRESS broadcast and returns the cancel flag.
 */
package com.garnevia.laguadabandoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by a matching cancel or by onDestroy, and reset at the start of each
     * handled download. After download returns, it decides between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Along with currentTimestamp, this is written by onHandleIntent on the worker thread and read
     * by onStartCommand on the main thread to match cancels, hence volatile.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * Cancels of downloads still waiting in the queue: the URI and the cancel's timestamp.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Listener of the latest download, null before the first one. Cancels flag it directly because
     * progress reports return the listener's own flag, not the service's.
     */
    ProgressListener listener;

    /**
     * Every broadcast goes through this, so the intents stay inside the app's process; it is only
     * set once onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service and the live listener are both flagged, so a transfer still running when the
        // service is destroyed gets true from its next progress report.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellations as soon as the intent is received, don't wait for the IntentService to get to it
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.garnevia.laguadabandoffline.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.garnevia.laguadabandoffline.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra("com.garnevia.laguadabandoffline.extra.TIMESTAMP", 0);
                    // A timestamp of 0 on either side disables the check. Otherwise a cancel
                    // stamped 100 stops a running download stamped 90 or 100, but not one stamped
                    // 120, which came from a newer request.
                    final boolean timestampValid = timestamp == 0 || currentTimestamp == 0 || timestamp >= currentTimestamp;
                    // A null URI cancels whatever is running. An empty URI never matches. The
                    // running download reports CANCELLED once its transfer stops; the queued
                    // downloads after it go on.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampValid)) {
                        // The listener flag must be set too: it copied the service flag only when
                        // it was created, and reportProgress reads its own copy.
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                    } else if (fromUri.length() > 0) {
                        // Kept by URI, so a later cancel for the same URI replaces the earlier
                        // timestamp. onHandleIntent removes the entry when it reaches that URI.
                        queuedCancels.put(fromUri, timestamp);
                    }
                }
            }
        }
        // super still queues the intent, so a CANCEL action also reaches onHandleIntent later,
        // which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.garnevia.laguadabandoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset per download so that a cancel aimed at the previous download does not carry over
        // to this one.
        cancelled = false;
        currentUri = intent.getStringExtra("com.garnevia.laguadabandoffline.extra.FROM_URI");
        currentTimestamp = intent.getLongExtra("com.garnevia.laguadabandoffline.extra.TIMESTAMP", 0);
        // A download cancelled while it waited in the queue, by a cancel no older than it, is not
        // fetched.
        final Long cancelledAt = (currentUri != null) ? queuedCancels.remove(currentUri) : null;
        // remove consumes the entry even when it does not apply. For example, a cancel stamped 50
        // is dropped with no effect on a download stamped 60.
        if (cancelledAt != null && (cancelledAt == 0 || currentTimestamp == 0 || cancelledAt >= currentTimestamp)) {
            broadcastCancelled(currentUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra("com.garnevia.laguadabandoffline.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.garnevia.laguadabandoffline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garnevia.laguadabandoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // With no OVERWRITE extra, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.garnevia.laguadabandoffline.extra.OVERWRITE", true);
        if (currentUri != null && toPath != null) {
            final File result = download(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // cancelled is checked before result, so a transfer stopped midway reports CANCELLED
            // even though download returned a file. A null result here means download has already
            // broadcast ERROR.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (result != null) {
                broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
            }
        } else {
            // Reached when the URI or destination path is missing; the broadcast FROM_URI may then
            // be null.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the written file, or the existing one when overwrite is false, and returns null
     * after an IOException, which it reports itself as ERROR. Other exceptions, such as the
     * IllegalArgumentException for an unnamed directory target, propagate to onHandleIntent.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File destination = new File(toPath);
            // toPath may name a folder, in which case the filename is guessed from the URI.
            if (destination.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destination = new File(destination, filename);
            }
            // With overwrite false and a file already present, nothing is fetched and no
            // DOWNLOADING is sent, yet the caller still broadcasts DOWNLOADED.
            if (overwrite || !destination.exists()) {
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader"); // Keep the WiFi connection awake while downloading
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it
                        // regardless of how often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // If the lock cannot be taken, the download goes ahead without it.
                            ex.printStackTrace();
                        }
                    }
                    String canonicalPath = destination.getAbsolutePath();
                    broadcastDownloading(fromUri, canonicalPath, intent);

                    // A fresh listener per download gets a copy of the request intent so PROGRESS
                    // broadcasts carry its extras. It starts from the service's cancel flag as it
                    // stands now.
                    listener = new ProgressListener(fromUri, new Intent(intent));

                    UrlDownloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, listener);

                    return destination;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // isHeld guards release because acquire may have failed and left the lock
                    // unheld.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return destination;
            }
        }
        return null;
    }

    /**
     * Holds the URI, the request copy and the total size for one download, turning each report
     * into a PROGRESS broadcast.
     */
    private final class ProgressListener implements UrlDownloader.Callback {
        private String fromUri;
        private Intent intent;
        // Written on the main thread and read on the worker. A cancel that came before this
        // listener was made holds for it too.
        volatile boolean cancelled = FileDownloader.this.cancelled;
        /**
         * Stays 0 until setTotalBytes is called; until then PROGRESS reports a total of 0 and the
         * threshold sits at its floor.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Five percent of the total with a 2 MiB floor. A 100 MiB file gives 5,242,880 bytes,
            // while a 10 MiB file gives 524,288, so the floor of 2,097,152 applies. The cast
            // truncates any fraction.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long totalBytesTransferred) {
            // After a cancel, no more PROGRESS is sent and true is returned, so the caller learns
            // of the cancel on its next report.
            if (!cancelled) {

                Intent progressIntent = new Intent();
                progressIntent.setAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Copied extras go in first, so FROM_URI and the byte counts below replace
                    // same-named keys from the request.
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.garnevia.laguadabandoffline.extra.PROGRESS_BYTES", totalBytesTransferred);
                progressIntent.putExtra("com.garnevia.laguadabandoffline.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }

    /**
     * The four broadcast helpers share one pattern: their action plus the default category, every
     * extra of the request copied, then FROM_URI and their own keys set last so they win over the
     * copied values.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnevia.laguadabandoffline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads skipped by a queued cancel and for those stopped mid-transfer; the
     * intent does not tell the two apart.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * toPath is the absolute path actually written, which differs from the requested TO_PATH when
     * that named a folder.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnevia.laguadabandoffline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage may be null, such as when an IOException carries no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.garnevia.laguadabandoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnevia.laguadabandoffline.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }
}
