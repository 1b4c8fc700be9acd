/*
 * Handles one request at a time on the IntentService worker thread. The extras give the track, its
 * asset folder and a RingtoneManager type, and the type selects the public directory, the
 * media-store flag column and the type's display name. A request with an unknown type, a missing
 * track or path, or a live stream ends with an ERROR broadcast before any file is written.
 * Otherwise the track is copied, a media-store row is inserted with only the chosen type's flag
 * set, and the row's URI becomes the system default for that type and is sent with RINGTONE_SET.
 */
package com.prisatec.missionimpossibleringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm directory, adds it to the media
 * store and makes it the default sound of that type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service has no attached Context until onCreate, so the broadcast manager is fetched
        // here rather than in the constructor; every result goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directoryName;
        String typeColumn;
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.Media.IS_ALARM;
                typeNameId = R.string.alarm_sound;
                break;
            default:
                // The type is checked before the item, so an unknown type is reported even when
                // the item is also missing.
                sendError("Invalid type: " + type);
                return;
        }
        if ((item == null) || (item.fileUrl == null) || (item.fileUrl.length() == 0)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream has no file to copy; the message names the chosen type, for example the
        // alarm_sound string.
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(typeNameId)));
            return;
        }

        // The copy keeps the track's file name, e.g. "theme.wav" in Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // The result of mkdirs is not checked; if the directory cannot be made, opening the
        // destination throws an IOException and an ERROR is sent.
        directory.mkdirs();
        // Only the last path segment of fileUrl is kept, and FileOutputStream truncates, so a file
        // of the same name already in the directory is overwritten.
        File file = new File(directory, new File(item.fileUrl).getName());
        try {
            copy(item, folder, file);
        } catch (IOException e) {
            sendError("Could not copy " + item.fileUrl + ": " + e.getMessage());
            return;
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Exactly one of the three type flags is true, the one that typeColumn matched; IS_MUSIC
        // is false so the copy is not listed as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE.equals(typeColumn));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION.equals(typeColumn));
        values.put(MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_ALARM.equals(typeColumn));
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath chooses the internal or external audio table from the path; a null
        // result means the provider did not add the row.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            sendError("Could not add " + path + " to the media store");
            return;
        }
        // The default is set only once the row exists, because it must point at a media-store URI;
        // the same type constant selects which system default changes.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent resultIntent = new Intent("com.prisatec.missionimpossibleringtones.SetRingtoneService.RINGTONE_SET");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.RINGTONE_TYPE", type);
        resultIntent.putExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.RINGTONE_URI", uri.toString());
        broadcastManager.sendBroadcast(resultIntent);
    }

    /** An asset track is read from the playlist folder in the assets, any other from its path. */
    private void copy(AudioItem item, String folder, File destination) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            // A null or empty folder means the asset is opened by fileUrl alone; folder "tones"
            // and fileUrl "a.wav" open "tones/a.wav".
            String assetName = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.fileUrl : item.fileUrl;
            in = getAssets().open(assetName);
        } else {
            in = new FileInputStream(item.fileUrl);
        }
        // The nested try/finally blocks close the output before the input, and they still close
        // the input when the output cannot be opened.
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The loop ends at end of stream (-1); with an 8192-byte buffer, read blocks
                // rather than returning 0.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The extension is lowercased with Locale.US, so "THEME.WAV" maps like "theme.wav"
        // whatever the device locale; a name with no dot gives "", and an unknown extension gives
        // a null MIME type.
        String extension = (dot >= 0) ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private void sendError(String message) {
        Intent errorIntent = new Intent("com.prisatec.missionimpossibleringtones.SetRingtoneService.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries only a message, with no type or URI extra.
        errorIntent.putExtra("com.prisatec.missionimpossibleringtones.SetRingtoneService.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
