package com.mivorio.dev451595.app411771;

/**
 * The podcast lists' adapter. So far only its listeners, which are those of PlaylistAdapter2;
 * the podcast screens bring the adapter itself.
 */
public class PlaylistAdapter {

    public interface ItemClickListener extends PlaylistAdapter2.ItemClickListener {
    }

    public interface ItemContextListener extends PlaylistAdapter2.ItemContextListener {
    }
}
