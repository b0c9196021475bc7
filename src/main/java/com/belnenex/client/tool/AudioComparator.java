/*
 * Sorts audio by letter header with "#" after every other header, then by title when the headers
 * match.
 */
package com.belnenex.client.tool;

import com.belnenex.client.bean.AudioItem;

import java.util.Comparator;

public class AudioComparator implements Comparator<AudioItem> {
    @Override
    public int compare(AudioItem lItem, AudioItem rItem) {
        String lHeader = lItem.getLetter();
        String rHeader = rItem.getLetter();
        if (lHeader.equals("#") && !rHeader.equals("#")) {
            return 1;
        } else if (!lHeader.equals("#") && rHeader.equals("#")) {
            return -1;
        } else {
            if (!lHeader.equals(rHeader)) {
                // Different non-"#" headers use String order, so "A" sorts before "B".
                return lHeader.compareTo(rHeader);
            } else {
                return lItem.getTitle().compareTo(rItem.getTitle());
            }
        }
    }
}
