/*
 * Shows a grid of labelled buttons, one for each entry of items, and lets the user play, share or
 * install a clip as a system tone. A tap passes the button's index to the hosting MainActivity. A
 * long press opens a menu. Sharing copies the clip's raw resource to a folder on external storage
 * under an .mp3 name and sends it through a FileProvider content URI. The tone path copies the
 * clip without an extension, then setTone adds it to MediaStore and makes it the default tone. The
 * long-pressed index is kept in the position field, which savefile and setTone read for the file
 * name, so it must be set before either runs.
 */
package com.qualerio.freddysoundboard.tabs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.qualerio.freddysoundboard.MainActivity;
import com.qualerio.freddysoundboard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tab2 extends Fragment {
    GridView myGridView;
    /**
     * Root view of the tab, kept so requestPermissions has a view to anchor its Snackbar; it is
     * assigned in onCreateView before any long press can happen.
     */
    View layout;
    /**
     * Button labels in grid order, which double as saved file names; index i here pairs with index
     * i of soundfiles. Repeated labels such as "Hello" or "ok" give the same file name, so saving
     * one of them replaces the file written for the other.
     */
    public String[] items = {"Hello", "Hello 2", "Hello 3", "Hello 4", "Hey", "Message", "Worked there",
            "Last week", "Overwhelming", "No worries", "First week", "Greeting",
            "Welcome to Freddy’s", "Not responsible", "Missing person", "Sound bad",
            "Freddy’s Pizza", "Day 2", "Wont talk long", "Doin great",
            "Don’t last", "Move on", "Don’t die", "Not take up time", "Had idea",
            "Listen", "Bad night", "Yeah", "ok", "No", "Not imply", "Nevermind", "Right",
            "IDK", "Let’s see", "Sound bad", "No worries", "Control", "1st day",
            "Chat tomorrow", "Leave you", "Talk soon", "See you", "Goodnight", "Umm", "Uhh",
            "Uhh 2", "So", "Blah", "Quirky", "Sing songs", "Special place", "Wander",
            "History", "Server lock", "Bite of 87", "Frontal lobe", "Pirate Cove",
            "More active", "You’re safety", "Real risk", "Metal endoskeleton", "Stuff you in suit",
            "Wired around face", "Discomfort", "Eyes and teeth", "Don’t tell you", "Check cam",
            "Peek cam", "Freddy stage", "Active in dark", "Lights", "Blind spots", "Check light",
            "No danger", "Caught", "Stuff skeleton", "Don’t get caught", "Check suits",
            "Hold out", "Empty heads",

            "Hello", "Hello 2", "Hello 3", "Hello 4", "Hello 5", "Hello 6", "Hey there", "Good job",
            "Hey listen", "Doing there?", "Doing there? 2", "Memo?", "Closed", "New job",
            "New job 2", "1st week", "Old location", "Negative", "Left to rot", "Rumors", "Stories",
            "Assure you", "Update", "Investigation", "Precaution", "No wrongdoing", "Sorted",
             "Posted", "See Foxy?", "Appear?", "Freddy Fazbear’s Pizza", "New & improved",
            "Fredbear’s Diner", "Mangle", "ok", "Probably not", "Not sure", "Being said",
            "Being said 2", "Most important", "No problems", "Solved", "Uhh", "Uhh 2", "That’s it",
            "Talk tomorrow", "Have good night", "Good luck", "Goodnight", "Fun & safety", "Fortune",
            "Mobility", "Criminal Database", "2nd to work", "1st guy", "Switched him",
            "Characters moved", "Impossible", "Safest place", "Night Mode", "Wrong room",
            "Find people", "Eye contact", "Unusual", "Stuff in suit"};

    /**
     * Save folder set in onCreateView; setTone builds the tone path from it, while savefile and
     * the share branch rebuild the same path from the string.
     */
    File directory;
    /**
     * Index of the most recent long press; dialog callbacks run later and read it instead of
     * receiving the index.
     */
    int position;
    /**
     * Raw audio resource ids looked up by the same grid index as items; being static, one array
     * serves every instance.
     */
    public static int[] soundfiles = {
            R.raw.e_hello, R.raw.e_hello2, R.raw.e_hello3, R.raw.e_hello4, R.raw.e_hey,
            R.raw.e_message, R.raw.e_workedb4u, R.raw.e_workedb4u2, R.raw.e_workedb4u3, R.raw.e_workedb4u4,

            R.raw.e_workedb4u5, R.raw.e_greeting, R.raw.e_greeting2, R.raw.e_greeting3, R.raw.e_greeting4,
            R.raw.e_greeting5, R.raw.e_pizza, R.raw.e_day2, R.raw.e_wonttalk, R.raw.e_doingreat,

            R.raw.e_doingreat2, R.raw.e_doingreat3, R.raw.e_doingreat4, R.raw.e_nottaketime, R.raw.e_hadidea,
            R.raw.e_listen, R.raw.e_listen2, R.raw.e_yeah, R.raw.e_ok, R.raw.e_no,

            R.raw.e_notimply, R.raw.e_nm, R.raw.e_right, R.raw.e_idk, R.raw.e_letssee,
            R.raw.e_soundbad, R.raw.e_notworry, R.raw.e_control, R.raw.e_1stdaybreeze, R.raw.e_chattom,

            R.raw.e_leaveu, R.raw.e_talksoon, R.raw.e_seeu, R.raw.e_nite, R.raw.e_umm,
            R.raw.e_uhh, R.raw.e_uhh2, R.raw.e_so, R.raw.e_blah, R.raw.e_quirky,

            R.raw.e_quirky2, R.raw.e_quirky3, R.raw.e_wander, R.raw.e_wander2, R.raw.e_wander3,
            R.raw.e_wander4, R.raw.e_wander5, R.raw.e_curtain, R.raw.e_curtain2, R.raw.e_safety,

            R.raw.e_safety2, R.raw.e_safety3, R.raw.e_safety4, R.raw.e_safety5, R.raw.e_safety6,
            R.raw.e_safety7, R.raw.e_safety8, R.raw.e_safety9, R.raw.e_peek, R.raw.e_freddystage,

            R.raw.e_freddystage2, R.raw.e_lights, R.raw.e_lights2, R.raw.e_lights3, R.raw.e_danger,
            R.raw.e_caught, R.raw.e_caught2, R.raw.e_caught3, R.raw.e_checksuits, R.raw.e_checksuits2,
            R.raw.e_checksuits3,

            R.raw.f_hello, R.raw.f_hello2, R.raw.f_hello3, R.raw.f_hello4, R.raw.f_hello5,
            R.raw.f_hello6, R.raw.f_hey, R.raw.f_heygj, R.raw.f_listen, R.raw.f_dointhere,

            R.raw.f_dointhere2, R.raw.f_dointhere3, R.raw.f_dointhere4, R.raw.f_newjob, R.raw.f_newjob2,
            R.raw.f_newjob4, R.raw.f_newjob5, R.raw.f_newjob6, R.raw.f_newjob7,
            R.raw.f_rumors, R.raw.f_rumors2, R.raw.f_rumors3, R.raw.f_invest,

            R.raw.f_invest2, R.raw.f_invest3, R.raw.f_invest4, R.raw.f_invest5, R.raw.f_invest6,
            R.raw.f_seefoxy, R.raw.f_seefoxy2, R.raw.f_fredpizza, R.raw.f_fredpizza2, R.raw.f_freddiner,

            R.raw.f_mangle, R.raw.f_ok, R.raw.f_propnot, R.raw.f_notsure, R.raw.f_said,
            R.raw.f_said2, R.raw.f_imp, R.raw.f_noprob, R.raw.f_solved, R.raw.f_uhh2,

            R.raw.f_uhh3, R.raw.f_thatsit, R.raw.f_talktom, R.raw.f_havegn, R.raw.f_gnluck,
            R.raw.f_gn, R.raw.f_fazsafe, R.raw.f_fazsafe2, R.raw.f_fazsafe3, R.raw.f_fazsafe4,

            R.raw.f_2ndwork, R.raw.f_2ndwork2, R.raw.f_2ndwork3, R.raw.f_2ndwork5, R.raw.f_2ndwork6,
            R.raw.f_2ndwork7, R.raw.f_2ndwork8, R.raw.f_2ndwork9, R.raw.f_2ndwork10, R.raw.f_eye,
            R.raw.f_eye2, R.raw.f_stuff

    };

    /**
     * Inflates the tab, fixes the save folder, fills the grid and installs the long-press menu;
     * layout is assigned first because the permission Snackbar needs it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab2_layout, container, false);
        layout = view.findViewById(R.id.tab2);

        //Sets directory path
        File extStorage = Environment.getExternalStorageDirectory();
        // The folder name is repeated literally in the share branch and in savefile, so changing
        // it means changing all three places.
        directory = new File(extStorage.getAbsolutePath() + "/2131689541/");

        //Sets up the grid of sound buttons
        myGridView = view.findViewById(R.id.tabTwoGridView);
        // The activity is passed as the adapter's context so button taps can reach MainActivity.
        myGridView.setAdapter(new CustomGridAdapter(getActivity(), items));

        myGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int pos, long l) {
                // Stored in the field because the tone menu opens in a second dialog and setTone
                // takes no index; savefile also names the file from this field.
                position = pos;
                AlertDialog.Builder alertdialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);

                // The order of these choices fixes the switch below: 0 shares, 1 sets a tone.
                CharSequence[] choices = {getText(R.string.share_sound_title), getText(R.string.set_tone_as_title)};

                alertdialog.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                //Check for permissions first
                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                    //If permission is not granted, ask for it.
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            0); //This dialog will only show on 6.0
                                } else {
                                    //Permission is granted, continue; nothing is shared if saving fails:
                                    if (!savefile(pos, true)) { //'true' means save file with .mp3 extension
                                        break;
                                    }
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    // This path must match the name savefile(pos, true) writes:
                                    // the label plus ".mp3" in the same folder. The app's file
                                    // provider turns it into a content URI the receiver may read.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                                            FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(
                                                    Environment.getExternalStorageDirectory().toString() +
                                                            "/2131689541/" + items[position] + ".mp3"
                                            ))
                                    );
                                    // The receiving app can open the content URI only because of
                                    // this read grant.
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // Declares the stream as MP3 audio so the chooser lists apps
                                    // that accept audio.
                                    shareIntent.setType("audio/mp3");
                                    startActivity(Intent.createChooser(shareIntent, getText(R.string.share_sound_via)));
                                }
                                break;

                            case 1:
                                // Asks for whatever is missing but does not wait for the answer,
                                // so the checks below see the state before the user replies; on a
                                // first attempt nothing may be saved until the user chooses again.
                                requestPermissions();

                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // From API 23 changing the default tone also needs the
                                    // write-settings grant; if canWrite is false nothing is saved
                                    // here and only the Snackbar from requestPermissions is shown.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (Settings.System.canWrite(getContext())) {
                                            // Saved without an extension, because setTone looks
                                            // for the bare label as the file name; the tone types
                                            // are only offered once the file is written.
                                            if (savefile(pos, false)) {
                                                buildalertdielog_withpermissions();
                                            }
                                        }
                                    } else {
                                        //Below API 23 writing system settings needs no extra permission
                                        if (savefile(pos, false)) {
                                            buildalertdielog_withpermissions();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });

                alertdialog.create();
                alertdialog.show();
                // Returning true consumes the long press, so the button's normal click does not
                // fire as well.
                return true;
            }
        });

        return view;
    }

    /**
     * Does nothing below API 23. From API 23 it requests storage permission when missing, and when
     * settings may not be written it shows a Snackbar whose OK button opens the system page for
     * this app.
     */
    private void requestPermissions() {
        //Get permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }

            if (!Settings.System.canWrite(getContext())) {
                // LENGTH_INDEFINITE keeps the notice visible until the user acts on it or
                // dismisses it.
                Snackbar.make(layout, getText(R.string.notice_that_app_needs_access_to_settings), Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(View v) {
                                Context c = v.getContext();
                                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the write-settings screen directly for
                                // this app rather than a list of apps.
                                i.setData(Uri.parse("package:" + c.getPackageName()));
                                // NEW_TASK lets the settings screen start from the view's context,
                                // which need not be an activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }).show();
            }
        }
    }

    /**
     * Second menu, shown only after the bare-name copy is written; choice 0, 1 and 2 become tone
     * types 1, 2 and 3 for setTone.
     */
    public void buildalertdielog_withpermissions() {
        AlertDialog.Builder alertdialog;
        // The Material dialog theme exists only from API 21, so older devices get the Holo light
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertdialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertdialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        }

        CharSequence[] choices = {getText(R.string.ringtone_title), getText(R.string.notification_title), getText(R.string.alarm_title)};

        alertdialog.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Toast.makeText(getContext(), getText(R.string.ringtone_title), Toast.LENGTH_SHORT).show();
                        // setTone acts only on types 1, 2 and 3, so these numbers must stay in
                        // step with its switches.
                        setTone(1);
                        break;

                    case 1:
                        Toast.makeText(getContext(), getText(R.string.notification_title), Toast.LENGTH_SHORT).show();
                        setTone(2);
                        break;

                    case 2:
                        Toast.makeText(getContext(), getText(R.string.alarm_title), Toast.LENGTH_SHORT).show();
                        setTone(3);
                        break;
                }
            }
        });

        alertdialog.create();
        alertdialog.show();
    }

    /**
     * which selects the audio from soundfiles, while the file name comes from the position field;
     * callers pass the same index as position. Returns false, after telling the user, when the
     * copy fails.
     */
    public boolean savefile(int which, boolean mp3) {
        // Rebuilds the folder path rather than using the field; mkdirs returns false if the folder
        // already exists, and if it cannot be created the FileOutputStream below throws and the
        // method returns false.
        String location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/2131689541/";
        File directory = new File(location);
        directory.mkdirs();
        File fileName;

        // With mp3 set the name gets ".mp3" for sharing; otherwise it is the bare label that
        // setTone expects. For example, index 4 gives "Hey.mp3" or "Hey".
        if (mp3 == true) {
            fileName = new File(directory, items[position] + ".mp3");
        } else {
            fileName = new File(directory, items[position]);
        }

        // Opened outside the try, so a failure to open the resource is not turned into a false
        // result here.
        InputStream inputStream = getResources().openRawResource(soundfiles[which]);
        OutputStream outputStream = null;
        try {
            // FileOutputStream truncates an existing file, so saving the same label again replaces
            // the earlier copy.
            outputStream = new FileOutputStream(fileName);
            // Copies in 1024-byte chunks, writing only the count each read returns; a 2500-byte
            // clip goes through as 1024, 1024 and 452 bytes, then read returns -1 and the loop
            // ends.
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, size);
            }
            outputStream.close();
            return true;
        } catch (IOException e) {
            // Callers share or offer the file only when the copy succeeded.
            Log.e("Failed to save file: ", "###");
            // Same failure message the tone path uses, so the user cannot tell which step failed.
            Toast.makeText(getContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
            return false;
        } finally {
            // Closed on failure too; closing the output again after success does nothing.
            try {
                inputStream.close();
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // The result is already known; nothing is left to undo.
            }
        }
    }

    /**
     * toneType 1 makes a ringtone, 2 a notification sound and 3 an alarm; any other value sets no
     * type flag and no default. It reads the extension-less file savefile(pos, false) wrote, named
     * by position.
     */
    public void setTone(int toneType) {
        File toneFile = new File(directory, items[position]);

        try {
            // Creates a new ContentValues object..
            ContentValues values = new ContentValues();
            // DATA ties the MediaStore row to the saved file's absolute path, which is also the
            // key for the delete below.
            values.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, items[position]);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // ...and sets the correct boolean value to the column indicating the
            // type of audio.
            switch (toneType) {
                case 1:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    break;

                case 2:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    break;

                case 3:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    break;
            }
            // Marks the entry as not music, whatever tone type was chosen.
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // Picks the internal or external audio table according to where the path lies.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(toneFile.getAbsolutePath());
            // Any earlier row for the same path is removed first, so choosing the same clip again
            // replaces its entry instead of adding a second one.
            getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{toneFile.getAbsolutePath()});
            uri = getContext().getContentResolver().insert(uri, values);

            // Sets the inserted MediaStore entry as the default tone of the chosen type.
            switch (toneType) {
                case 1:
                    // Writing the default ringtone needs the write-settings grant, which the
                    // caller checked with canWrite before offering this menu on API 23 and up.
                    RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), RingtoneManager.TYPE_RINGTONE, uri);
                    break;

                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), RingtoneManager.TYPE_NOTIFICATION, uri);
                    break;

                case 3:
                    RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), RingtoneManager.TYPE_ALARM, uri);
                    break;
            }
        } catch (Exception e) {
            Log.e("Failed to save: ", "######");
            Toast.makeText(getContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives the grid one button per label and sends taps to the host activity; the position passed
     * on is the same index used by items and soundfiles.
     */
    public class CustomGridAdapter extends BaseAdapter {

        private Context context;
        /**
         * Holds the array passed in, the fragment's items in this file, so the grid size follows
         * the labels rather than soundfiles.
         */
        private String[] items;
        LayoutInflater inflater;

        public CustomGridAdapter(Context context, String[] items) {
            this.context = context;
            this.items = items;
            // The inflater comes from the context given here, the activity in this file.
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the index, as the labels have no other key.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled view is reused as is; a new one is inflated only when the grid has none
            // to give.
            if (v == null) {
                v = inflater.inflate(R.layout.single_item, null);
            }

            Button b = v.findViewById(R.id.button);
            // Text and listener are set on every call because a recycled view still carries
            // another position's label and listener.
            b.setText(items[position]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing unless the context is a MainActivity.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).TabTwoItemClicked(position);
                    }
                }
            });
            return v;
        }

    }
}
