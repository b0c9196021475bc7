/*
 * Sorts files newest first by last-modified time, breaking ties by title.
 */
package com.belnenex.client.tool;

import com.belnenex.client.bean.FileItem;

import java.util.Comparator;

public class FileComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem lItem, FileItem rItem) {
        long lTime = lItem.getLastModified();
        long rTime = rItem.getLastModified();
        // Times 200 and 100 return -1, putting 200 first.
        if (lTime > rTime) {
            return -1;
        } else if (lTime < rTime) {
            return 1;
        } else {
            return lItem.getTitle().compareTo(rItem.getTitle());
        }
    }
}
