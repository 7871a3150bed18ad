/*
 * Robolectric tests of the dialog that a long press on a Tab2 button opens. Item 0 shares the
 * sound and item 1 sets it as a tone. Each run restarts MainActivity through longPressAndPick,
 * which long-presses the button at POSITION and picks a dialog item. Storage permission and the
 * settings app-op are arranged before that call, because the pick acts on them at once. Results
 * are checked through the files written under folder, started intents, toasts, snackbars and the
 * content resolver's recorded statements.
 */
package com.qualerio.freddysoundboard.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import com.qualerio.freddysoundboard.MainActivity;
import com.qualerio.freddysoundboard.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Tab2Test {
    private static final int POSITION = 5; // "Message", a label no other button has
    /**
     * The tests expect written sounds in this directory under external storage; when no file is
     * written, it is never created.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "2131689541");
    /**
     * Assigned by longPressAndPick. soundBytes and every assert read it, so that call must come
     * first.
     */
    private MainActivity activity;

    /** Starts the app, long-presses the button at POSITION and picks an item of its dialog. */
    private void longPressAndPick(int item) {
        activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.tabTwoGridView);
        grid.getChildAt(POSITION).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Runs the work posted to the main looper, such as starting the chooser or showing the
        // snackbar, before the asserts look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantStorage() {
        // The grant is made on the application, so it must precede longPressAndPick, whose pick
        // checks the permission immediately.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private byte[] soundBytes() throws Exception {
        // The expected bytes are the raw resource behind POSITION's sound id, the same one
        // MainActivity plays.
        return readAll(activity.getResources().openRawResource(Tab2.soundfiles[POSITION]));
    }

    private static byte[] readAll(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            // Sizes the buffer from available() and asserts that one read fills it, so the test
            // fails rather than compare truncated data.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /** Share writes "<label>.mp3" with the position's sound and offers it, readable, to a chooser. */
    @Test
    public void shareWritesTheSoundAndOpensAChooser() throws Exception {
        grantStorage();
        longPressAndPick(0);

        // Share names the file after the button's label plus ".mp3".
        File file = new File(folder, "Message.mp3");
        assertArrayEquals(soundBytes(), Files.readAllBytes(file.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        // Without the read grant, the receiving app could not open the stream URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading through the content resolver proves the shared URI resolves to the same bytes.
        assertArrayEquals(soundBytes(), readAll(activity.getContentResolver().openInputStream(stream)));
    }

    /** Share and set-as without the storage permission ask for it and write nothing. */
    @Test
    public void withoutStoragePermissionBothAskAndWriteNothing() {
        // Item 0 is share and item 1 is set-as; each pass starts a fresh activity with no
        // permission granted.
        for (int item = 0; item < 2; item++) {
            longPressAndPick(item);

            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            assertFalse(folder.exists());
        }
    }

    /** Each tone type writes the file, replaces its MediaStore row and becomes that default. */
    @Test
    public void setAsToneSetsEachTypeAsDefault() throws Exception {
        // The three arrays are parallel and indexed by the tone dialog's order: 0 ringtone, 1
        // notification, 2 alarm.
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        int[] toasts = {R.string.ringtone_title, R.string.notification_title, R.string.alarm_title};
        grantStorage();
        for (int type = 0; type < 3; type++) {
            longPressAndPick(1);
            // Set-as writes the label with no ".mp3" extension, unlike share.
            File file = new File(folder, "Message");
            assertArrayEquals(soundBytes(), Files.readAllBytes(file.toPath()));

            // Picking set-as opens a second dialog, and the latest dialog is that tone-type list.
            AlertDialog tones = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(tones).clickOnItem(type);
            assertEquals(activity.getString(toasts[type]), ShadowToast.getTextOfLatestToast());

            ContentResolver resolver = activity.getContentResolver();
            ShadowContentResolver shadow = shadowOf(resolver);
            // The resolver's statements persist across passes, one delete and one insert per pass,
            // so index type selects this pass. The delete by file path clears any earlier row
            // before the insert.
            assertArrayEquals(new String[]{file.getAbsolutePath()}, shadow.getDeleteStatements().get(type).getSelectionArgs());
            ShadowContentResolver.InsertStatement insert = shadow.getInsertStatements().get(type);
            ContentValues values = insert.getContentValues();
            for (int i = 0; i < 3; i++) {
                // Only the chosen type's flag is true. For type 1: IS_RINGTONE false,
                // IS_NOTIFICATION true, IS_ALARM false.
                assertEquals(flags[i], i == type, values.getAsBoolean(flags[i]));
            }
            assertEquals(false, values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            assertEquals("Message", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            // The stored default is the insert URI followed by "/" and the new row's id.
            assertTrue(Settings.System.getString(resolver, settings[type]).startsWith(insert.getUri() + "/"));
        }
    }

    /** Set-as when system settings can't be written: a notice whose OK opens their screen. */
    @Test
    public void setAsWithoutSettingsAccessOffersTheSettingsScreen() {
        grantStorage();
        Context app = RuntimeEnvironment.getApplication();
        // Denying the write-settings app-op makes the app see that it cannot change system
        // settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPressAndPick(1);

        TextView notice = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.notice_that_app_needs_access_to_settings), notice.getText().toString());
        // The settings check comes before the write, so no file appears.
        assertFalse(new File(folder, "Message").exists());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The "package:" URI opens the write-settings screen for this app rather than the general
        // list.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    }
}
