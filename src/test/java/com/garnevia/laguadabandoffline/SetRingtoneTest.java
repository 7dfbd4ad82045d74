/*
 * Tests setting a playlist track as the ringtone, notification or alarm sound from the screen's
 * context menu. In each case the track is copied into the matching public directory, a media store
 * row is inserted for the copy, and Settings.System is pointed at it, after which the service
 * replies with a local RINGTONE_SET or ERROR broadcast that setUp collects. Refusals show a toast
 * and send no reply. The WRITE_SETTINGS flow is driven through the app-ops mode and a settings
 * screen started for result, and storage permission through the request activity answered with a
 * result intent.
 */
package com.garnevia.laguadabandoffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's reply actions and extras; lastReply strips it to leave the bare
     * action name.
     */
    private static final String SERVICE = "com.garnevia.laguadabandoffline.SetRingtoneService.";
    private static final String FOLDER = "Audio501324/playlist_939504_636870_501324";
    /**
     * Context menu group of each sound; ALARM's value also appears as the storage permission
     * request code.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private AppHost host;
    private Audio501324 screen;
    /**
     * Replies in arrival order; lastReply reads the final one.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // External storage starts out mounted and writable; one test switches it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake media store deletes by row id only; without it the resolver records the calls.
        ShadowContentResolver.registerProviderInternal("media", null);
        host = new AppHost();
        // Storage permission is granted up front, so copying proceeds without a request unless a
        // test denies it.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET"); // the screen's own filter
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    private void open() {
        screen = Robolectric.buildActivity(Audio501324.class).setup().get();
        host.settle();
    }

    /**
     * Takes the group first and the row second, the reverse of AppHost.contextMenuEntry.
     */
    private MenuItem entry(int group, int row) {
        return AppHost.contextMenuEntry(screen, row, group);
    }

    private void pick(MenuItem item) {
        screen.onContextItemSelected(item);
        host.settle();
    }

    /**
     * Reads back the copy written into a public directory.
     */
    private static byte[] copy(String directory, String name) throws Exception {
        return Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(directory), name).toPath());
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(FOLDER + "/" + name)) {
            return in.readAllBytes();
        }
    }

    private String lastReply() {
        return replies.get(replies.size() - 1).getAction().substring(SERVICE.length());
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED stands for refused.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Checks that the latest dialog shows the expected rationale, then presses its positive button
     * and settles.
     */
    private void confirm(int rationale) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(rationale), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void eachSoundBecomesACopyOfTheChosenTrack() throws Exception {
        open();
        String[][] sounds = {{Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE, Settings.System.RINGTONE},
                {Environment.DIRECTORY_NOTIFICATIONS, AudioColumns.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND},
                {Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM, Settings.System.ALARM_ALERT}};
        // Group g uses row g - 1 and file track_0g.wav, so each sound takes a different track.
        for (int group = RINGTONE; group <= ALARM; group++) {
            String[] sound = sounds[group - 1];
            String name = "track_0" + group + ".wav";
            pick(entry(group, group - 1));
            assertArrayEquals(asset(name), copy(sound[0], name));
            // The latest insert holds the copy's path in "_data" and sets the sound's flag column;
            // the setting is expected to be a child of the inserted uri, since it starts with that
            // uri plus "/".
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
            ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(sound[0]), name).getPath(), row.getAsString("_data"));
            assertTrue(row.getAsBoolean(sound[1]));
            String value = Settings.System.getString(host.app.getContentResolver(), sound[2]);
            assertTrue(value, value.startsWith(inserts.get(inserts.size() - 1).getUri() + "/"));
            assertEquals("RINGTONE_SET", lastReply());
        }
    }

    @Test
    public void ringtoneWithoutPhoneAndStorageNotWritableAreRefused() {
        open();
        // The item is taken before the phone type becomes NONE, since the row's menu then omits
        // it; picking it anyway shows the wifi toast.
        MenuItem ringtone = entry(RINGTONE, 0);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(RINGTONE, 0));
        pick(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Read-only storage refuses with a toast that names the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(entry(ALARM, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void liveStreamIsRefusedLocalFileIsCopiedMissingFileIsAnError() throws Exception {
        // Three rows: a live stream url, a file in app storage holding track_02's bytes, and a
        // path that does not exist.
        File own = new File(host.app.getFilesDir(), "own.wav");
        Files.write(own.toPath(), asset("track_02.wav"));
        JSONArray items = new JSONArray();
        for (String[] item : new String[][]{{"http://radio.invalid/live", "LIVE_STREAM"}, {own.getPath(), "AUDIO"},
                {"/missing/own.wav", "AUDIO"}}) {
            items.put(new JSONObject().put("url", item[0]).put("title", "T").put("trackType", item[1]));
        }
        AppHost.writePlaylistFile(host.app, System.currentTimeMillis(), items);
        open();
        // A live stream is refused with a toast naming the sound, and no reply is sent.
        pick(entry(NOTIFICATION, 0));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
        pick(entry(NOTIFICATION, 1));
        assertArrayEquals(Files.readAllBytes(own.toPath()), copy(Environment.DIRECTORY_NOTIFICATIONS, "own.wav"));
        assertEquals("RINGTONE_SET", lastReply());
        ContentResolver resolver = host.app.getContentResolver();
        String sound = Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND);
        // Delete count taken before the failing pick, to show it adds none.
        int deletes = shadowOf(resolver).getDeleteStatements().size();
        pick(entry(NOTIFICATION, 2));
        assertEquals("ERROR", lastReply());
        // The ERROR reply is the second one received, after the RINGTONE_SET for own.wav.
        assertNotNull(replies.get(1).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // A source that can't be opened keeps the earlier own.wav's entry and the default sound.
        assertEquals(deletes, shadowOf(resolver).getDeleteStatements().size());
        assertEquals(sound, Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void writeSettingsScreenResumesTheRequestOrDropsItWhenStillRefused() throws Exception {
        open();
        // With WRITE_SETTINGS refused, the rationale dialog leads to ACTION_MANAGE_WRITE_SETTINGS
        // for this package with request code 50.
        allowWriteSettings(false);
        pick(entry(NOTIFICATION, 0));
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // Permission is allowed while the settings screen is open; RESULT_OK then resumes the
        // pending request and copies row 0's track_01.wav.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        assertArrayEquals(asset("track_01.wav"), copy(Environment.DIRECTORY_NOTIFICATIONS, "track_01.wav"));

        // Here the result comes back cancelled while still refused, which drops the request; a
        // later result with code 50 and OK sets nothing, so one reply remains.
        allowWriteSettings(false);
        pick(entry(ALARM, 0));
        confirm(R.string.write_settings_permission_request);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(1, replies.size());
    }

    /**
     * Takes the permission request activity Robolectric started, checks its code equals ALARM, and
     * returns the given grant result for the storage permission.
     */
    private void answerStoragePermission(int result) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ALARM, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.settle();
    }

    @Test
    public void storagePermissionIsAskedWithTheSoundAsRequestCode() throws Exception {
        open();
        // A denied storage request ends without copying or replying.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(entry(ALARM, 1));
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertTrue(replies.isEmpty());

        // With the rationale flag set, a dialog comes first; granting then copies row 1's
        // track_02.wav into the alarms directory.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(entry(ALARM, 1));
        confirm(R.string.file_save_permission_request);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(asset("track_02.wav"), copy(Environment.DIRECTORY_ALARMS, "track_02.wav"));
    }
}
