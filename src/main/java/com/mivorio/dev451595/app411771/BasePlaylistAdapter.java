/*
 * Binds each playlist entry to a row inflated from the layout passed in, so the audio and radio
 * screens share one adapter with different rows. The Playlist is the only source of rows: its size
 * sets the count, its items fill title and description, and its current index and playerState
 * decide which row is activated and labelled. Taps and long-press menus go from each row holder to
 * the two listeners, carrying the row's adapter position.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the audio and radio lists: title, description and, on the current row, the player's
 * state. Reports taps and builds a row's context menu through the listeners.
 */
public class BasePlaylistAdapter extends RecyclerView.Adapter<BasePlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_description and
     * row_state, since RowHolder looks them up by those ids.
     */
    private final int rowLayout;
    /**
     * May be null, and the adapter then shows no rows. setPlaylist replaces it and redraws every
     * row, because any item or the current index may have changed.
     */
    private Playlist playlist;

    public BasePlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null rather than failing while no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here: getItemCount reports 0 rows while it is null, so no row gets
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrent(position);
        // The activated state lets the row layout's state-list drawables mark the current row.
        // Other rows are reset because holders are reused.
        holder.itemView.setActivated(current);
        // Only the current row shows a state. Other rows get empty text so that a recycled holder
        // loses its old label.
        holder.state.setText(current ? stateLabel(playlist.playerState) : "");
    }

    private String stateLabel(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return context.getString(R.string.state_preparing);
            case Playing:
                return context.getString(R.string.status_playing);
            case Paused:
                return context.getString(R.string.status_paused);
            // Any other player state, such as stopped, shows no label.
            default:
                return "";
        }
    }

    /**
     * Inner rather than static so that clicks can reach the adapter's listeners. Each holder
     * registers itself once at creation, and getAdapterPosition then gives the row's position at
     * tap time, not at bind time.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextListener != null) {
                contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
