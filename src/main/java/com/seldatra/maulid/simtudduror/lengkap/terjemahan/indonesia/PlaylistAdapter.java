/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from playlist_item. The playlist
 * may be null, and it then counts as empty. setPlaylist swaps it and redraws every row. The click
 * and context-menu listeners are attached once per row when it is created, and they report the
 * row's position at the moment of the event. Binding reads the current index and the player state
 * from the playlist, so rows only change after setPlaylist or a notify call.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist: its title and description, with the current track
 * marked and its row selected while it plays. A tap and a long press on a row go to the two
 * listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Not final, so setPlaylist can replace it. Null is allowed and gives zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing is diffed, so every visible row is rebound against the new playlist.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null when no playlist is set, rather than throwing.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read when the tap happens, not when the row is bound, so a
                    // recycled or moved row reports where it is now. It can be
                    // RecyclerView.NO_POSITION (-1) while a change is pending.
                    clickListener.onTrackClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    /**
     * The current track shows the indicator: a pause mark while paused, a play mark otherwise.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist is not null-checked here, because rows are only bound when getItemCount is
        // above 0, which needs a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description collapses with GONE, so the title takes its space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned on every
        // row.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.indicator.setImageResource(current && playlist.playerState == AudioService.State.Paused
                ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        // Only a current track that is Playing is selected. A paused current track shows the pause
        // mark but is not selected.
        holder.itemView.setSelected(current && playlist.playerState == AudioService.State.Playing);
    }

    /**
     * Looks up the three views once per inflated row, so binding does no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView indicator;
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            indicator = (ImageView) view.findViewById(R.id.item_indicator);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
        }
    }
}
