/*
 * Runs SetRingtoneService for each sound type with either an asset or a file served over local
 * HTTP, waits for its reply broadcast, and inspects what ShadowContentResolver recorded: the
 * MediaStore inserts and their values, the bytes written to each entry, and the system setting. It
 * then checks that an unreadable asset gives an ERROR broadcast with no insert and no setting
 * change, and that setting the same asset as ringtone again leaves a single ringtone row. setSound
 * is the only way the test starts the service, so every check follows one of its broadcasts.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for both the service's extras and its reply actions, such as RINGTONE_SET and ERROR.
     */
    private static final String P = "com.mivorio.dev433056.app471224.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and waits for its broadcast. */
    private Intent setSound(AudioItem item, int type) throws InterruptedException {
        // Clearing first makes the first broadcast found below this call's reply and not an
        // earlier one.
        shadowOf(app).clearBroadcastIntents();
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent);
        controller.create().startCommand(0, 1);
        // Gives the service up to 10 s, idling the main looper and sleeping 5 ms between checks,
        // so a reply that arrives later is still picked up. The service is destroyed only once a
        // reply is seen.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            if (!sent.isEmpty()) {
                controller.destroy();
                assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
                return sent.get(0);
            }
        }
        fail("no broadcast");
        return null;
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundAndAnUnreadableItemIsAnError() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("a63685_1.wav")) {
            asset = in.readAllBytes();
        }
        byte[] remote = {1, 2, 3, 4, 5};
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, remote.length);
            exchange.getResponseBody().write(remote);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The asset becomes the ringtone and the alarm; the remote file the notification sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < types.length; i++) {
            AudioItem item = i == 1 ? new AudioItem(url, "Tone", null, AudioItem.TrackType.REMOTE)
                    : new AudioItem("a63685_1.wav", "Track 1", null, AudioItem.TrackType.ASSET);
            // The shadow gives the next insert an id one past the value set, so i = 0 yields the
            // entry .../1, as built on the next line.
            resolver.setNextDatabaseIdForInserts(i);
            Uri entry = Uri.parse(table + "/" + (i + 1));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Captures the bytes the service writes into that entry, so they can be compared with
            // the asset or the served file.
            resolver.registerOutputStream(entry, written);

            assertEquals(P + "RINGTONE_SET", setSound(item, types[i]).getAction());
            assertEquals(entry.toString(), Settings.System.getString(app.getContentResolver(), settings[i]));
            assertArrayEquals(i == 1 ? remote : asset, written.toByteArray());
            // Each pass makes exactly one insert, so insert i belongs to pass i.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertTrue(values.getAsBoolean(flags[i]));
            assertEquals(folders[i] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(item.uri.substring(item.uri.lastIndexOf('/') + 1),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        server.stop(0);

        // A missing asset: ERROR, nothing entered, the ringtone unchanged.
        Intent error = setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        // The error message carries the item's uri.
        assertEquals("missing.wav", error.getStringExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE"));
        // Still three inserts: the failed item added no row. The ringtone still points at entry 1
        // from the first pass.
        assertEquals(3, resolver.getInsertStatements().size());
        assertEquals(table + "/1", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        // The same asset as the ringtone again: it replaces its entry, so the sound picker lists it once.
        setSound(new AudioItem("a63685_1.wav", "Track 1", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        // The alarm row from the third pass has the same display name but is not counted, since
        // only rows with IS_RINGTONE=1 match.
        try (Cursor ringtones = app.getContentResolver().query(table, null, MediaStore.Audio.Media.IS_RINGTONE + "=1 AND "
                + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"a63685_1.wav"}, null)) {
            assertEquals(1, ringtones.getCount());
        }
    }
}
