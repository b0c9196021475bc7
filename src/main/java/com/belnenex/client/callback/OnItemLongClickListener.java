/*
 * Reports a long press on a RecyclerView item by adapter and index.
 */
package com.belnenex.client.callback;

import android.support.v7.widget.RecyclerView;

public interface OnItemLongClickListener {
    void onItemLongClick(RecyclerView.Adapter adapter, int index);
}
