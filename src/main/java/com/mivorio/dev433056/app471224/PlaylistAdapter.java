/*
 * Binds a Playlist's AudioItems to RecyclerView rows inflated from a layout the caller chooses,
 * filling title and description and marking the current item as activated. The tap and long-press
 * listeners are attached once per holder when it is created, and they read
 * holder.getAdapterPosition() when the event fires, so a recycled row reports its present
 * position. A null playlist gives zero rows and null items. setPlaylist replaces the list and
 * rebinds every row.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows; a tap and a long press go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-press menu for the row at the given adapter position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Either view is null when the row layout has no view with that id, and onBindViewHolder then
     * skips it.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which makes the adapter empty. It is not final because setPlaylist replaces it.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which also refreshes which row is activated.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time. It can be RecyclerView.NO_POSITION while the
                // row is being removed.
                if (clickListener != null)
                    clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu's items carry no click listener, so a selection reaches the activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                if (menuListener != null)
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null)
            holder.title.setText(item != null ? item.title : "");
        if (holder.description != null)
            holder.description.setText(item != null ? item.description : "");
        // Set on every bind, so a recycled view never keeps the highlight of the row it showed
        // before.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }
}
