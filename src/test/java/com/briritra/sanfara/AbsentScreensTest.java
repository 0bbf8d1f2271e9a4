package com.briritra.sanfara;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/** The screens whose own code is not in the tree: their list through their manager, track info through helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AbsentScreensTest extends ScreenDriver {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio593012"}, {"Audio593021"}, {"Audio593025"}});
    }

    public AbsentScreensTest(String screen) {
        super(screen);
    }

    @Test
    public void listsItsTracksAndShowsTheirTrackInfo() throws Exception {
        launch();
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        assertEquals(ROWS, list().getAdapter().getItemCount());
        assertEquals("Remote track four", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());

        // A second start reads the saved list back instead of expanding it again.
        controller.pause().stop().destroy();
        settle();
        launch();
        assertEquals("FRESH", app.getSharedPreferences("com.briritra.sanfara." + screen + ".PlaylistManager", 0)
                .getString("STATUS", null));
        assertEquals(ROWS, list().getAdapter().getItemCount());

        TestServer.start().setSongTitle("Evening tone");
        Dialog dialog = trackInfo(LIVE);
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("\n\nEvening tone"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        dialog.dismiss();

        AssetFileDescriptor asset = app.getAssets().openFd(
                screen + "/playlist_1032548_845013_" + screen.substring(5) + "/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        asset.close();
        dialog = trackInfo(ASSET);
        assertEquals("Tone Band", dialogText(dialog, R.id.artist_text));
        dialog.dismiss();

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/audio/track3.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        dialog = trackInfo(REMOTE);
        assertEquals("Tones", dialogText(dialog, R.id.album_text));
    }
}
