/*
 * Adds each episode's audio cache state to BasePlaylistAdapter's rows, using an AudioCacheApi that
 * can be swapped in or cleared as the cache service binds and unbinds. Binding lets the base class
 * fill the row first and writes the cache label only into a state field it left empty.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.support.annotation.LayoutRes;

/**
 * The podcast lists' adapter: the rows of BasePlaylistAdapter, and on a row that isn't playing, the
 * episode's state in the audio cache (queued, downloading, downloaded, ...).
 */
public class PlaylistAdapter extends BasePlaylistAdapter {

    public interface ItemClickListener extends BasePlaylistAdapter.ItemClickListener {
    }

    public interface ItemContextListener extends BasePlaylistAdapter.ItemContextListener {
    }

    private final Context context;
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist, AudioCacheApi cacheApi, @LayoutRes int rowLayout) {
        super(context, clickListener, contextListener, playlist, rowLayout);
        this.context = context;
        this.cacheApi = cacheApi;
    }

    /** Null while the cache service is not bound: the rows then show no cache state. */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        // Rebinds every row so the labels appear or disappear with the new api.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = (AudioItem) getItem(position);
        // A non-empty state means the base class already labelled the row, and that text is kept.
        if (cacheApi != null && item != null && holder.state.getText().length() == 0) {
            holder.state.setText(cacheApi.getStatus(item.url).getLabel(context));
        }
    }
}
