/*
 * Loads the phone's music from the Android media store into one static list that other code reads
 * directly.
 */
package com.fenvara.quartzlamp.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.fenvara.quartzlamp.entity.Song;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicUtils {
    /**
     * Shared by every caller; getmusic empties and refills this same list, so references held
     * elsewhere see the new songs.
     */
    public static List<Song> list = new ArrayList<>();

    /**
     * Refills list with the music on the phone: title, artist, album, file path and duration.
     */
    public static void getmusic(Context context) {
        list.clear();
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null)) {
            // A null cursor ends the loop at once and leaves the list empty. Column indices 0 to 4
            // follow the projection's order.
            while (cursor != null && cursor.moveToNext()) {
                list.add(new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4)));
            }
        }
    }
}
