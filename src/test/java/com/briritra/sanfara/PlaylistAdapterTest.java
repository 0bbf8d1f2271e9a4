package com.briritra.sanfara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private int clicked = -1;
    private int menuFor = -1;

    @Test
    public void rowsShowTheTracksAndPassTapsAndLongPressesOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity,
                R.array.Audio593011_track_files, R.array.Audio593011_track_titles,
                R.array.Audio593011_track_descriptions, R.array.Audio593011_track_types).build();
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onPlaylistItemClick(int position) {
                clicked = position;
            }
        }, new PlaylistAdapter.ContextMenuCreator() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menuFor = position;
                menu.add(R.string.audio_context_menu_track_info);
            }
        }, playlist, R.layout.audio_list_row_audio593011));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        View first = recycler.getChildAt(0);
        assertEquals("Low tone", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short low tone",
                ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertEquals(Typeface.NORMAL, ((TextView) first.findViewById(R.id.row_title)).getTypeface().getStyle());
        assertEquals(Typeface.BOLD,
                ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getTypeface().getStyle());

        recycler.getChildAt(2).performClick();
        assertEquals(2, clicked);
        recycler.getChildAt(3).performLongClick();
        assertEquals(3, menuFor);
        assertNull(((PlaylistAdapter) recycler.getAdapter()).getItem(5));
    }
}
