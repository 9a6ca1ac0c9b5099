/*
 * IntentService runs onHandleIntent on its worker thread, one intent at a time. The method reads
 * the extras, has copy write the file, registers and applies the file, then broadcasts the outcome
 * and shows a toast. All extra and action names share the prefix P. The toast is posted to the
 * main looper so that it is shown from the main thread.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (extra RINGTONE_TYPE, a
 * RingtoneManager type): copies it to the matching folder of external storage, adds it to
 * MediaStore with that type's flag, sets it as the type's default and broadcasts RINGTONE_SET, or
 * ERROR with a message. Either way it tells the user.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for every extra and action name. For example, the item extra is P + "AUDIO_ITEM".
     */
    private static final String P = "com.gallavo.titanic.ringtones.and.wallpaper.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE means TYPE_RINGTONE. Any value other than alarm or notification
        // also gets the ringtone name and folder, but with all three IS_ flags false.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result;
        String message;
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file's extension, for example "horn.mp3" gives "mp3",
            // which gives "audio/mpeg". With no extension or an unknown one, the value put is
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // getContentUriForPath picks the internal or external audio table from the path. A
            // null result is turned into an IOException carrying the file name, so the error path
            // reports it.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException(file.getName());
            }
            // This write needs the system-settings permission. A refusal arrives as a
            // RuntimeException and takes the error path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(P + "RINGTONE_SET").putExtra(P + "AUDIO_ITEM", item).putExtra(P + "RINGTONE_TYPE", type);
            message = getString(R.string.sound_set, item.title, typeName);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a null item or a refused setting still ends
            // in an ERROR broadcast and a toast. If the exception has no message, the text shows
            // null.
            message = getString(R.string.unable_to_set_sound, typeName, e.getMessage());
            result = new Intent(P + "ERROR").putExtra(P + "ERROR_MESSAGE", message);
        }
        // setPackage keeps the broadcast within this app. Because the default category is added, a
        // receiver's filter must list that category to match.
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
        // message is assigned on two paths, so a final copy is needed for the anonymous Runnable
        // to capture it.
        final String toast = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Copies the track into the type's public folder and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // The folder follows the same type choice as typeName in onHandleIntent.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The result of mkdirs is ignored. If the folder cannot be made, opening the
        // FileOutputStream throws an IOException.
        dir.mkdirs();
        // The name is the URI's last path segment, for example "sounds/horn.mp3" gives "horn.mp3".
        // An existing file with that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // An asset item is read from assets, under folder when folder is non-empty: folder "tones"
        // and uri "horn.mp3" open "tones/horn.mp3". Any other item is fetched from its URL. Both
        // streams close even when the copy fails.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }
}
