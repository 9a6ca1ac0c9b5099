/*
 * Runs on the IntentService worker thread. It writes the AudioCacheMap passed in AUDIO_CACHE as
 * UTF-8 JSON into the app's private file named by FILENAME, then broadcasts SAVED or ERROR,
 * limited to this package and carrying the same FILENAME.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a cache index (extra AUDIO_CACHE) to the app's file named by extra FILENAME and broadcasts
 * SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Both I/O failures and JSON failures produce the same ERROR broadcast.
            result = "ERROR";
        }
        // The action is formed by adding SAVED or ERROR after the common prefix.
        sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName())
                .putExtra(PREFIX + "extra.FILENAME", filename));
    }
}
