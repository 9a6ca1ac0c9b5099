/*
 * Runs on the IntentService worker thread. It reads the JSON cache index from the app's private
 * file named by FILENAME, parses it into an AudioCacheMap, and broadcasts the result, limited to
 * this package, with the same FILENAME so receivers can match it.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index from the app's file named by extra FILENAME and broadcasts LOADED with it
 * (extra AUDIO_CACHE), or ERROR. A file not written yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.gallavo.titanic.ringtones.and.wallpaper.offline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The action starts as LOADED and is switched to ERROR only when reading or parsing fails.
        Intent result = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName())
                .putExtra(PREFIX + "extra.FILENAME", filename);
        // try-with-resources closes the stream on every path, including the exception paths.
        try (FileInputStream in = openFileInput(filename)) {
            result.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.fromJson(Playlist.readText(in)));
        } catch (FileNotFoundException e) {
            // A missing file is not treated as an error: LOADED is sent with an empty index.
            result.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | JSONException e) {
            // The ERROR broadcast keeps FILENAME but carries no AUDIO_CACHE extra.
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
