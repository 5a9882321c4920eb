/*
 * Robolectric tests of the music page. A fake media-store provider serves a chosen number of
 * songs, the shadow player is told each song's duration, and two custom shadows supply what
 * Robolectric's player and visualizer lack. Each test calls openMusic first: it registers these,
 * starts the activity with the Lamp connected, optionally denies permissions, opens the page and
 * returns its MediaPlayer. capture() then feeds the page's visualizer an FFT whose loudest bin
 * picks a web colour, and the Lamp records the resulting frame.
 */
package com.fenvara.quartzlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.fenvara.quartzlamp.colorful_ui.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The music page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicTest.PhoneVisualizer.class, MusicTest.PhonePlayer.class})
public class MusicTest {
    // Rows follow the order of columns in Songs.query: title, artist, album, path, then duration
    // in milliseconds.
    private static final Object[][] SONGS = {{"One", "Ann", "First", "/music/one.mp3", 65000},
            {"Two", "Bob", "Second", "/music/two.mp3", 125000}};
    // Static because Robolectric builds the provider itself, so the count cannot be passed in.
    // openMusic sets it before registering the provider.
    private static int songCount;
    private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01", "Lamp");
    private MainActivity activity;
    private music page;

    /** The phone's audio hardware, whose capture sizes and rate Robolectric's Visualizer lacks. */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Returned as {smallest, largest} capture size, the shape the platform call uses.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** The phone's player: start() before a song is set is ignored, as a device does. */
    @Implements(MediaPlayer.class)
    public static class PhonePlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void start() {
            // In IDLE no data source is set yet, so the call is dropped instead of reaching the
            // shadow's own handling.
            if (getState() != State.IDLE) {
                super.start();
            }
        }
    }

    /** The media store, serving the first songCount songs. */
    public static class Songs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
            // Built with the caller's projection, so the page gets columns in the order it asked
            // for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int s = 0; s < songCount; s++) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Each requested column is found by name in columns, whose order matches the
                    // SONGS rows. DURATION, for example, is index 4 and yields 65000 for the first
                    // song.
                    row[i] = SONGS[s][Arrays.asList(columns).indexOf(projection[i])];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded. The write methods below do nothing
            // because the tests only query.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaPlayer openMusic(int songs, String... denied) {
        songCount = songs;
        // Registered under the media store's authority, so the page's query of the external audio
        // URI reaches Songs.
        Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
        for (Object[] song : SONGS) {
            // ShadowMediaPlayer needs media info for a source before it can play it. The second
            // argument is a preparation delay of zero.
            ShadowMediaPlayer.addMediaInfo(source((String) song[3]), new ShadowMediaPlayer.MediaInfo((int) song[4], 0));
        }
        activity = lamp.start();
        // Denied after start() granted everything and before the page opens, so the page sees the
        // missing permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(denied);
        activity.findViewById(R.id.btn_music).performClick();
        Lamp.idle();
        // This page is the only fragment, since MainActivity adds a page only when its button is
        // first clicked.
        page = (music) activity.getSupportFragmentManager().getFragments().get(0);
        // The page's player, read by reflection so tests can check its state and data source.
        return ReflectionHelpers.getField(page, "mMediaPlayer");
    }

    private static DataSource source(String path) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path));
    }

    private String click(int id) {
        activity.findViewById(id).performClick();
        // Returns the song title shown after the click, which is empty when no song is chosen.
        return ((TextView) activity.findViewById(R.id.tv_song_name)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The player's sound has its loudest FFT bin at the given index. */
    private void capture(int bin) {
        // The shadow of the page's own Visualizer, so data set here reaches the page when a
        // capture is triggered.
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(page, "visualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                return 1024;
            }

            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, (byte) 100);
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 0);
                // FFT bytes come in real and imaginary pairs, so bin n's real part sits at 2n.
                // Every other byte is 0.
                fft[2 * bin] = 100;
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
    }

    @Test
    public void musicPagePlaysSongsAndSendsTheirColours() {
        MediaPlayer player = openMusic(2);
        // The first play, with nothing chosen, starts the first song.
        assertEquals("One", click(R.id.music_playOrPause));
        assertTrue(player.isPlaying());
        assertEquals(source("/music/one.mp3"), shadowOf(player).getDataSource());
        assertEquals("Ann", text(R.id.tv_artist));
        assertEquals("First", text(R.id.tv_allbum_title));
        assertEquals("01:05", text(R.id.music_end_text));

        assertEquals("Two", click(R.id.music_btn_next));
        assertEquals(source("/music/two.mp3"), shadowOf(player).getDataSource());
        // Next wraps from the last song to the first, and last wraps the other way.
        assertEquals("One", click(R.id.music_btn_next));
        assertEquals("Two", click(R.id.music_btn_last));
        assertEquals("02:05", text(R.id.music_end_text));

        // Seeking is checked while paused, where the player's position stands still.
        assertEquals("Two", click(R.id.music_playOrPause));
        assertFalse(player.isPlaying());
        ModeTest.release(activity.findViewById(R.id.musci_seekbar), 30000);
        Lamp.idle();
        assertEquals(30000, player.getCurrentPosition());
        click(R.id.music_playOrPause);
        assertTrue(player.isPlaying());

        // Bin 16 is coral, 0xFF7F50: hue 16, saturation 0.686.
        capture(16);
        // Coral's hue 16 is 0x10 in the hue pair. Its saturation gives 0.686 × 1000 = 686 = 2 ×
        // 255 + 176, hence 02 b0; the value pair stays 0.
        assertEquals("bc 09 06 00 10 02 b0 00 00 55", lamp.last());
        // Bin 113 is red, 0xFF0000: a channel at zero sends nothing.
        int frames = lamp.written.size();
        capture(113);
        Lamp.idle();
        assertEquals(frames, lamp.written.size());

        // Showing the mode page hides this one, and the player stops with it.
        activity.findViewById(R.id.btn_mode).performClick();
        Lamp.idle();
        assertFalse(player.isPlaying());
    }

    @Test
    public void grantingRecordAudioSetsThePageUp() {
        openMusic(2, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // With storage and record-audio denied, play shows no song.
        assertEquals("", click(R.id.music_playOrPause));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only RECORD_AUDIO is granted in the reply, and that is enough for play and colour frames
        // to work.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("One", click(R.id.music_playOrPause));
        capture(16);
        assertEquals("bc 09 06 00 10 02 b0 00 00 55", lamp.last());
    }

    @Test
    public void withoutSongsPlayDoesNothing() {
        MediaPlayer player = openMusic(0);
        assertEquals("", click(R.id.music_playOrPause));
        assertEquals("", click(R.id.music_btn_next));
        assertFalse(player.isPlaying());
    }
}
