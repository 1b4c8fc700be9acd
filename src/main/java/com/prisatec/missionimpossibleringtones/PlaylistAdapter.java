/*
 * Binds each track of the playlist to an inflated row whose text is the track's title, or its file
 * URL when the title is null or empty. The playlist's current index gets bold text, the selected
 * state and a highlight colour. Each ViewHolder registers itself as its row's click and
 * context-menu listener and passes its adapter position to the two listeners given at
 * construction. setPlaylist swaps the data and redraws every row, and a null playlist shows no
 * rows.
 */
package com.prisatec.missionimpossibleringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, the current one marked. A tap plays a row; a long
 * press opens its context menu, whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-visible and replaceable; change it through setPlaylist so the list is redrawn.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so onBindViewHolder is never asked for a row of it.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.get(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.fileUrl);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The selected state is what AndroidHost.describeScreen reads to mark the current row with
        // " > ".
        holder.titleView.setSelected(current);
        // Colour 0 is transparent, so a recycled row that was current loses its highlight.
        holder.titleView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.track_row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while a data change is pending, and the
            // listener receives that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
