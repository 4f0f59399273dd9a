/*
 * onHandleIntent reads the item, the asset folder and the ringtone type from the intent, then
 * hands the uri that store returns to RingtoneManager. Any IOException or RuntimeException becomes
 * an ERROR broadcast carrying the exception's message. store takes one of two paths. From API 29
 * it inserts a pending MediaStore row and streams the audio into it; below that it writes a file
 * into the public directory and registers its path. IntentService handles intents one at a time on
 * one worker thread, so two requests never write at once.
 */
package com.mivorio.dev433056.app471224;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The asset is copied, or the remote
 * file downloaded, into the matching public folder and entered in MediaStore; then it becomes the
 * default sound of that type. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Receivers must listen for exactly these action strings.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev433056.app471224.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // If the app may not write system settings, the SecurityException is a
            // RuntimeException and the request ends as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            // The message may be null, for example for an exception thrown without one.
            result.putExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Writes the track into the public folder of the type and returns its MediaStore uri.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Any type that is neither notification nor alarm, including unknown values, is stored as
        // a ringtone.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        }
        // The name is the text after the last '/'. "sounds/bell.mp3" gives "bell.mp3", and a uri
        // without a slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // "bell.mp3" gives extension "mp3" and type "audio/mpeg". An unknown extension gives null,
        // and the fallback below applies.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);

        ContentResolver resolver = getContentResolver();
        // An asset is opened relative to the folder when one is given: folder "tones" and uri
        // "bell.mp3" open "tones/bell.mp3". Any other item is fetched as a URL. The stream is
        // closed on every path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // From API 29 the file is written through MediaStore into the relative folder, with no
            // direct file path.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // IS_PENDING 1 hides the entry from other apps until the copy is complete and the
                // flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // An entry left from an earlier copy of this file in this folder is replaced.
                Uri table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                try (Cursor earlier = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                        new String[] {name, directory + "/"}, null)) {
                    // The query may return a null cursor, which the loop treats as no earlier
                    // entries.
                    while (earlier != null && earlier.moveToNext()) {
                        resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
                    }
                }
                Uri uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A failed copy deletes the half-written entry so no empty pending row
                    // remains, then rethrows.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the finished file.
                resolver.update(uri, values, null, null);
                return uri;
            }
            // Below API 29 the file is written to the public folder directly. If mkdirs fails,
            // FileOutputStream throws and the request ends as ERROR.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A file of the same name in that folder is overwritten.
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An entry left from an earlier copy of this file is replaced.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Rows with the same file path are removed first, so repeating a request does not
            // leave duplicate entries.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            return uri;
        }
    }

    /**
     * Copies until end of stream in 8 KiB chunks. Both streams belong to the caller, which closes
     * them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
