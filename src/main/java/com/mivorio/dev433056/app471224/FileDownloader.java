/*
 * Handles download and cancel intents as an IntentService: onStartCommand runs on the main thread,
 * while onHandleIntent takes queued intents one at a time on a worker thread. The synchronized
 * cancelled set is the only state the two share. An intent with no action is a download request; a
 * CANCEL intent is recorded at once and later, at its turn in the queue, clears its own mark.
 * Every broadcast carries FROM_URI so receivers can tell downloads apart.
 */
package com.mivorio.dev433056.app471224;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH + ".part", then renames it to TO_PATH. Downloads run one at a
 * time; CANCEL marks its uri as soon as it arrives, and the running download stops at its next
 * read. Broadcasts DOWNLOADING at the start, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    public static final String CANCEL = "com.mivorio.dev433056.app471224.FileDownloader.action.CANCEL";

    /**
     * Uris whose running or queued download must stop; added on the main thread, read and removed
     * on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here, not behind the running download. The CANCEL intent is still queued, so
        // the mark is dropped once the download it was meant for has ended.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");
        // By now every download queued before this CANCEL has ended, so its mark goes; a later
        // download of the same uri runs normally.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        // Any other action is ignored; only intents without an action are downloads.
        if (intent.getAction() != null) {
            return;
        }
        String path = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev433056.app471224.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.mivorio.dev433056.app471224.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before the existence check, so it goes out even when an existing file is kept.
        Intent downloading = broadcast("DOWNLOADING", uri);
        downloading.putExtra("com.mivorio.dev433056.app471224.extra.TO_PATH", path);
        sendBroadcast(downloading);

        File target = new File(path);
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (overwrite || target.exists() == false) {
            File part = new File(path + ".part");
            String error = null;
            boolean stopped = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                // Fifteen seconds for connecting and for each read; a timeout is an IOException
                // and ends as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                if (type != null) {
                    // Keeps only the lowercase media type, e.g. "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg", so UNACCEPTABLE_MIME_TYPES entries must be in that form to
                    // match.
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                }
                // Any code but 200 is an error, other 2xx codes included.
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + code + " " + uri;
                } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                    error = "Unacceptable content type " + type + " " + uri;
                } else {
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        // The mark is checked after each read returns, so a cancel takes effect
                        // only when the next chunk arrives, or at the read timeout.
                        while ((n = in.read(buffer)) != -1) {
                            if (cancelled.contains(uri)) {
                                stopped = true;
                                break;
                            }
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A stopped download is never renamed, so a partial body never reaches
                    // TO_PATH.
                    if (stopped == false && part.renameTo(target) == false) {
                        error = "Unable to rename " + part + " to " + target;
                    }
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The .part file is removed on cancel and on every error; when a cancel and an error
            // both happen, the action says CANCELLED but the message is still attached.
            if (stopped || error != null) {
                part.delete();
                Intent result = broadcast(stopped ? "CANCELLED" : "ERROR", uri);
                if (error != null) {
                    result.putExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE", error);
                }
                sendBroadcast(result);
                return;
            }
        }

        // Reached after a complete download or when an existing file was kept; AUTOPLAY is passed
        // back unchanged.
        Intent downloaded = broadcast("DOWNLOADED", uri);
        downloaded.putExtra("com.mivorio.dev433056.app471224.extra.TO_PATH", path);
        downloaded.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private Intent broadcast(String name, String uri) {
        // The action is the fixed prefix plus the state name; receivers' filters must list
        // CATEGORY_DEFAULT to match it.
        Intent intent = new Intent("com.mivorio.dev433056.app471224.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", uri);
        return intent;
    }
}
