/*
 * Binds each row to the playlist track at the same position and passes taps and context-menu
 * requests to the screen's listeners. The row count and every bound row come from the current
 * playlist, which setPlaylist can swap or clear. Rows are recycled, so binding sets the bold and
 * activated state in both directions.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the given layout (TextViews row_title and row_description). A tap
 * on a row and a row's context menu go to the screen with the row position. The row of the
 * current track shows a bold title and is activated while the list plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told about a tap on a row. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Fills a row's context menu. */
    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(final View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
                           final OnItemContextMenuListener contextMenuListener, final Playlist playlist,
                           final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another list, or none. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Returns the track at a position, or null when there is none. */
    public AudioItem getItem(final int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Returns zero without a list, so onBindViewHolder only runs while playlist is non-null.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        // The position is read at tap time, not at creation, because the holder is reused for
        // other rows. It can be RecyclerView.NO_POSITION (-1) while a row is being removed, and
        // the listener then receives -1. Both listeners are called without a null check, so both
        // must be supplied.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // Both playing and paused count, since only Stopped is excluded.
        final boolean playing = playlist.isCurrentTrack(position)
                && playlist.playerState != AudioService.PlaybackState.Stopped;
        holder.title.setText(item.title);
        // NORMAL is set explicitly because a recycled holder may still be bold from a former
        // current row; setActivated is reset the same way.
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(playing);
    }
}
