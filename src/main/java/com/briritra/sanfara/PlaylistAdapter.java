/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's title, description and bold
 * state are read from the playlist on every bind. Each row sends taps and long-press menus, tagged
 * with its adapter position, to the two callbacks given at construction. The playlist reference is
 * the only state that changes, and a null playlist shows an empty list.
 */
package com.briritra.sanfara;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows a track's title and description, the current
 * track's title in bold. A tap on a row and the context menu of a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Layout resource inflated for every row; it must contain views with ids row_title and
     * row_description, because RowHolder looks them up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Only swaps the reference that the count and rows are read from; it sends no change
     * notification itself.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Zero for a null playlist, so the RecyclerView never asks onBindViewHolder for a row, and
        // the unguarded playlist reads there run only when a playlist is set.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since the
        // RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both typefaces are set on every bind because holders are recycled; without this, a row
        // that was bold for the current track would stay bold.
        holder.title.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() is RecyclerView.NO_POSITION (-1) when the row has no
                    // place in the adapter, for example while it is being removed; the value is
                    // passed on unchanged.
                    clickListener.onPlaylistItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
