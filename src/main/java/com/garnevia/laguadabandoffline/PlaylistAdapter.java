/*
 * Lists a playlist's tracks in a RecyclerView, one inflated text row each, and reports taps and
 * long-press menus to the two listeners as track indices. Titles and the current index are read
 * from the playlist at bind time, so a change of current track shows only once the rows are bound
 * again.
 */
package com.garnevia.laguadabandoffline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track, showing its title; the current track is bold on a coloured row. A tap plays the
 * row and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnTrackClickListener {
        void onTrackClicked(int index);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Null gives an empty list; assign it through setPlaylist so that the rows are redrawn.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                    OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        // Both branches set the style and the colour, since a recycled holder may still show the
        // bold, coloured look of the row it held before.
        boolean current = playlist.isCurrentIndex(position);
        // position is always below getItemCount, so getItem finds an item here and does not return
        // null.
        row.setText(playlist.getItem(position).title);
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        // Zero when no playlist is set, so onBindViewHolder is never reached with a null playlist.
        return (playlist != null) ? playlist.getCount() : 0;
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row's position is
            // not yet known, and that value is passed on as it is.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
