/*
 * Writes the AudioCacheMap from the AUDIO_CACHE extra, as raw parcel bytes, to the private file
 * named by the FILENAME extra, then broadcasts SAVED or ERROR with that name. A missing name or
 * map, or a write failure, gives ERROR. The loader reads the same format back through
 * AudioCacheMap.CREATOR.
 */
package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/** Saves the audio cache map to a file of the app's and answers SAVED or ERROR with the file's name. */
public class AudioCacheSaver extends IntentService {

    /**
     * Shared with the loader to build extra keys and broadcast actions.
     */
    static final String PREFIX = "com.mivorio.dev695794.app748930";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + ".extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + ".extra.AUDIO_CACHE");
        // Becomes SAVED only after the whole write succeeds.
        String result = "ERROR";
        if (fileName != null && map != null) {
            Parcel parcel = Parcel.obtain();
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                // writeToParcel is called directly, with no class name header, which matches the
                // loader calling CREATOR directly.
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        Intent done = new Intent(PREFIX + ".AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.setPackage(getPackageName());
        // The name is echoed even when null, so a receiver can match the answer to its request.
        done.putExtra(PREFIX + ".extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}
