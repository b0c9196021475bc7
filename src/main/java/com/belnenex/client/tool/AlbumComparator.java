/*
 * Puts camera albums before all others; albums in the same group sort by title with case-sensitive
 * String order.
 */
package com.belnenex.client.tool;

import com.belnenex.client.bean.AlbumItem;

import java.util.Comparator;

public class AlbumComparator implements Comparator<AlbumItem> {
    @Override
    public int compare(AlbumItem lItem, AlbumItem rItem) {
        if (lItem.isCamera() && !rItem.isCamera()) {
            return -1;
        } else if (!lItem.isCamera() && rItem.isCamera()) {
            return 1;
        } else {
            return lItem.getTitle().compareTo(rItem.getTitle());
        }
    }
}
