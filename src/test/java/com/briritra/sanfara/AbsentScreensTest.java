package com.briritra.sanfara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

/** The screens written from their helper files alone: their helpers show the track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AbsentScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio593012", "Audio593012ResultListener", "Audio593012TrackInfoErrorRunnable"},
                {"Audio593021", "Audio593021$16", "Audio593021$19"},
                {"Audio593025", "Audio593025$16", "Audio593025$19"}});
    }

    /** In @Before, so the server is started inside the sandbox where TestServer keeps it. */
    @Before
    public void startContentServer() throws Exception {
        TestServer.start().setSongTitle("Evening tone");
    }

    private final String screen;
    private final String resultListener;
    private final String errorRunnable;

    public AbsentScreensTest(String screen, String resultListener, String errorRunnable) {
        this.screen = screen;
        this.resultListener = resultListener;
        this.errorRunnable = errorRunnable;
    }

    private Activity launch() throws Exception {
        return Robolectric.buildActivity(Class.forName("com.briritra.sanfara." + screen).asSubclass(Activity.class))
                .setup().get();
    }

    private Object helper(String name, Object... args) throws Exception {
        Constructor<?> constructor = Class.forName("com.briritra.sanfara." + name).getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aStreamsStatusOpensTheTrackInfoDialogWithItsFields() throws Exception {
        Activity activity = launch();
        AudioItem item = new AudioItem("http://localhost:8000/live", "Live tone", "A live tone stream",
                AudioItem.TrackType.STREAM);
        new StreamInfoTask((StreamInfoTask.ResultListener) helper(resultListener, activity, item)).execute(item.uri);

        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Live tone\n\nEvening tone", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("\nMax listeners: 32\nBitrate: 64 kbps"));
        assertEquals("A live tone stream", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void noItemToLookUpShowsUnableToGetTrackInfo() throws Exception {
        Activity activity = launch();
        ((Runnable) helper(errorRunnable, activity)).run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
