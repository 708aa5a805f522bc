/*
 * Declares the listener told when an item's favorite state changes.
 */
package com.widget.favorite.button;

public class FavoriteItem {

    public interface FavoriteListener {
        void onFavoriteChanged(FavoriteItem favoriteItem, boolean favorite);
    }
}
