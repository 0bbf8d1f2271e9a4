/*
 * Runs one shared scenario against each of three screens, passing each screen's name to the
 * ScreenDriver constructor. It then checks that a second start takes the saved track list rather
 * than building it again.
 */
package com.briritra.sanfara;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** The screens whose own code is not in the tree: their list through their manager, track info through helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AbsentScreensTest extends ScreenDriver {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row becomes one test instance, and the name pattern {0} labels each run with its
        // screen string.
        return Arrays.asList(new Object[][] {{"Audio593012"}, {"Audio593021"}, {"Audio593025"}});
    }

    public AbsentScreensTest(String screen) {
        super(screen);
    }

    @Test
    public void listsItsTracksAndShowsTheirTrackInfo() throws Exception {
        launch();
        assertListsItsTracks();

        // A second start reads the saved list back instead of expanding it again.
        restart();
        assertEquals("FRESH", app.getSharedPreferences("com.briritra.sanfara." + screen + ".PlaylistManager", 0)
                .getString("STATUS", null));
        // The row count must match the first start, so the saved list kept every track.
        assertEquals(ROWS, list().getAdapter().getItemCount());
        assertTrackInfoForAStreamAnAssetAndAFile();
    }
}
