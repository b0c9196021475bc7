/*
 * Reports a tap on a RecyclerView item by adapter and index.
 */
package com.belnenex.client.callback;

import android.support.v7.widget.RecyclerView;

public interface OnItemClickListener {
    void onItemClick(RecyclerView.Adapter adapter, int index);
}
