/*
 * Collects read and favourite changes made to single stream items, keyed by stream id, and later
 * copies them onto a fresh list of items. Callers chain addFavourite and markAsRead, each of which
 * returns this, and then call applyStates on the new list. Nothing in this class clears the
 * recorded ids, so the same changes are applied again on every later applyStates call.
 */
package com.fenvaza.mallcomm.ItemActivity;

import com.fenvaza.mallcomm.Helpers.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ItemStateUpdater {
    //region Members
    public final Set<Integer> readItemIds = new HashSet<>();
    /**
     * Maps a stream id to the favourite flag the item had when it was added; adding the same id
     * again replaces the earlier value.
     */
    public final HashMap<Integer, Boolean> favouriteStates = new HashMap<>();
    //endregion

    //region Public
    public ItemStateUpdater addFavourite(StreamItem item) {
        if (item != null) {
            Logger.debug("RefreshItems", "add favourite: " + item.getStream().getId());
            favouriteStates.put(item.getStream().getId(), item.isFavourite());
        }
        return this;
    }

    public ItemStateUpdater markAsRead(StreamItem item) {
        if (item != null) {
            Logger.debug("RefreshItems", "add read: " + item.getStream().getId());
            readItemIds.add(item.getStream().getId());
        }
        return this;
    }

    /**
     * Returns false without touching the list when nothing has been recorded, and true after
     * walking it otherwise. Null entries are skipped with a warning, and items whose ids were
     * never recorded stay unchanged.
     */
    public boolean applyStates(ArrayList<StreamItem> streamItems) {
        Logger.debug("RefreshItems", "refresh");
        if (readItemIds.size() > 0 || favouriteStates.size() > 0) {
            Logger.debug("RefreshItems", "start");
            for (StreamItem streamItem : streamItems) {
                if (streamItem != null) {
                    Integer itemId = streamItem.getStream().getId();
                    Logger.debug("RefreshItems", "Item id: " + itemId);

                    if (readItemIds.contains(streamItem.getStream().getId())) {
                        Logger.debug("RefreshItems", "read to true");
                        streamItem.setRead(true);
                    }

                    if (favouriteStates.containsKey(itemId)) {
                        Logger.debug("RefreshItems", "update favourite");
                        streamItem.setFavourite(favouriteStates.get(itemId));
                    }
                }
                else {
                    Logger.warning("RefreshItems", "Item null");
                }
            }

            return true;
        }
        
        return false;
    }
    //endregion
}
