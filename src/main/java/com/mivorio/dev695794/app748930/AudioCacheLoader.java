/*
 * Reads the file named by the FILENAME extra from the app's private storage, rebuilds an
 * AudioCacheMap from its bytes and broadcasts LOADED with the map or ERROR without it, both
 * carrying the name. A file that does not exist gives an empty map and still counts as LOADED. A
 * missing name, a read failure or unreadable content gives ERROR.
 */
package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the audio cache map that AudioCacheSaver wrote and answers LOADED with it (AUDIO_CACHE),
 * or ERROR, with the file's name. A file not written yet holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra's key is built from the saver's PREFIX, so both services use the same name.
        String fileName = intent.getStringExtra(AudioCacheSaver.PREFIX + ".extra.FILENAME");
        AudioCacheMap map = null;
        if (fileName != null) {
            Parcel parcel = Parcel.obtain();
            try (InputStream in = openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole file is gathered in memory because Parcel.unmarshall takes one byte
                // array.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // unmarshall leaves the read position at the end, so without this reset
                // createFromParcel would read past the data.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (FileNotFoundException e) {
                // A file not written yet is an empty cache, not an error.
                map = new AudioCacheMap();
            } catch (IOException | RuntimeException e) {
                // Any other failure leaves map null, which selects ERROR below.
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        Intent done = new Intent(AudioCacheSaver.PREFIX + ".AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The package restricts delivery to this app's receivers.
        done.setPackage(getPackageName());
        done.putExtra(AudioCacheSaver.PREFIX + ".extra.FILENAME", fileName);
        if (map != null)
            done.putExtra(AudioCacheSaver.PREFIX + ".extra.AUDIO_CACHE", map);
        sendBroadcast(done);
    }
}
