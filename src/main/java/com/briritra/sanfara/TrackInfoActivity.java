package com.briritra.sanfara;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The part of a screen that its track-info helper files use, as the sibling screens do it: the
 * track-info fields, showTrackInfo for a stream's status and the track-info dialog that shows them.
 * The screens whose own code is not in the tree, Audio593012, Audio593021 and Audio593025, are this.
 */
public abstract class TrackInfoActivity extends AppCompatActivity {

    // Track info dialog
    //
    private static final int DIALOG_TRACK_INFO = 2;
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A stream URI whose status page is not asked for again; the helpers' onError records it.
     */
    volatile String lastBadHtml;

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_TRACK_INFO) {
            return super.onCreateDialog(id);
        }
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
    }

    /**
     * Fills the dialog from the track-info fields; a section whose value is empty is hidden with
     * its heading and line.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO || !showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
        } else {
            tv.setText(getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    /**
     * Shows the item with its stream's status; null or ShoutcastInfo.empty() shows the item alone.
     * The fields are filled before showDialog because onPrepareDialog reads them.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero streamStatus counts as online.
            String stream = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            stream += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            stream += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
            stream += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
            stream += newline + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = stream;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }
}
