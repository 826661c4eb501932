/*
 * Gathers two listener interfaces. Each gives the PlaylistAdapter method a default that forwards
 * to the podcast-named method, so implementers write only openEpisode or buildContextMenu.
 */
package com.mivorio.dev451595.app411771;

import android.view.ContextMenu;

/**
 * The episode list's listeners under the names the podcast screen gives them: a tap opens the
 * episode and a long press builds its context menu. The list itself is a PlaylistAdapter.
 */
public final class TrackListAdapter {

    /**
     * There are no instances; the class only groups the two interfaces.
     */
    private TrackListAdapter() {
    }

    public interface ItemClickListener extends PlaylistAdapter.ItemClickListener {
        void openEpisode(int position);

        @Override
        default void onItemClick(int position) {
            openEpisode(position);
        }
    }

    public interface ItemContextListener extends PlaylistAdapter.ItemContextListener {
        void buildContextMenu(ContextMenu menu, int position);

        @Override
        default void onCreateItemContextMenu(ContextMenu menu, int position) {
            buildContextMenu(menu, position);
        }
    }
}
