/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, folder
 * and sound type from extras, and rejects a missing item, a live stream or unmounted external
 * storage. Otherwise copyTrack writes the file into the public folder for that type, and
 * RingtoneManager points the chosen default sound at it. The success reply and each error reply go
 * out through broadcast(), which addresses them to this app's package.
 */
package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (an asset or a file)
 * into the shared folder for that sound type and sets it with RingtoneManager. Answers RINGTONE_SET
 * with the sound's address, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev695794.app748930.SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + ".AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + ".AUDIO_FOLDER");
        // The type defaults to TYPE_RINGTONE. Any value other than notification or alarm is also
        // handled as a ringtone, both for the message name here and for the folder in copyTrack.
        int type = intent.getIntExtra(PREFIX + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
        } else if (item.source.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            try {
                File copy = copyTrack(item, folder, type);
                Uri sound = Uri.fromFile(copy);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                Intent set = broadcast(PREFIX + ".RINGTONE_SET");
                set.putExtra(PREFIX + ".RINGTONE_URI", sound.toString());
                set.putExtra(PREFIX + ".RINGTONE_TYPE", type);
                sendBroadcast(set);
            } catch (IOException | RuntimeException e) {
                sendError(getString(R.string.unable_to_set_ringtone, typeName));
            }
        }
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy keeps the last path segment of the item's URL. For "tones/chime.wav" the target
        // is "chime.wav" in the type's folder, and an existing file of that name is overwritten.
        File target = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
        // The folder prefix applies only to asset reads. A non-asset item's URL is opened as it
        // is.
        String asset = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at end of stream. Try-with-resources closes both
            // streams even when a read or write fails.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return target;
    }

    private void sendError(String message) {
        Intent error = broadcast(PREFIX + ".ERROR");
        error.putExtra(PREFIX + ".ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        return intent;
    }
}
