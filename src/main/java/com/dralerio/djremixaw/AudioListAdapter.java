/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the list that is
 * currently held, and setPlaylist swaps it and redraws. Each holder made in onCreateViewHolder
 * sends taps and context-menu requests to the two listeners, using the row's position at the
 * moment of the event. The adapter keeps no selection of its own: the activated mark is read from
 * the list each time a row is bound.
 */
package com.dralerio.djremixaw;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the list's current
 * track is marked (activated). A tap on a row goes to onItemClick; a long press opens a context
 * menu that onCreateItemContextMenu fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null. getItem then returns null and getItemCount returns zero, so the list shows no
     * rows.
     */
    private Playlist playlist;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public AudioListAdapter(final Context context, final OnItemClickListener clickListener, final OnContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new list may differ in length, content and current
        // index.
        this.notifyDataSetChanged();
    }

    /**
     * null when there is no track at that position.
     */
    public AudioItem getItem(final int position) {
        return (this.playlist != null) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read when the tap happens, not when the holder is made, because
                // a holder is reused for other rows. It can be -1 (NO_POSITION) while the row is
                // being removed, and it is passed on unchanged.
                AudioListAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
                // Reads the position at press time for the same reason as the click handler, and
                // passes it on unchanged.
                AudioListAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // Uses playlist without a null check. Binding only happens while getItemCount is above
        // zero, which needs a list.
        final AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The mark changes only when the row is bound again. A new current index shows after a
        // rebind, such as the one setPlaylist triggers.
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(final View row) {
            super(row);
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
        }
    }
}
