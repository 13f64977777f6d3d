/*
 * Binds the rows of a Playlist to a RecyclerView. onCreateViewHolder inflates the row layout given
 * to the constructor and wires the tap and context-menu callbacks once per holder.
 * onBindViewHolder fills in the title and description and marks the current track. The playlist
 * may be null, or replaced through setPlaylist, which redraws every row; with null the list shows
 * no rows.
 */
package com.mivorio.dev695794.app748930;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (with the views row_title and
 * row_description). A tap selects a track, a long press opens its context menu, and the current
 * track's row is marked.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackPlayListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackPlayListener playListener;
    private final OnContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * Null stands for an empty list, and both getItemCount and getItem check for it.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackPlayListener playListener, OnContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playListener = playListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at creation, because a holder
                // is reused for other positions. During an adapter update it can be
                // RecyclerView.NO_POSITION (-1), which the listener receives unchanged.
                playListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuCreator.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // onBindViewHolder is only called for positions below getItemCount, which is 0 for a null
        // playlist, so playlist is non-null here.
        boolean current = playlist.isCurrentIndex(position);
        // A track with a null or empty title shows its URL instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The activated state lets state-dependent drawables in the row layout highlight the
        // current track.
        holder.itemView.setActivated(current);
    }
}
