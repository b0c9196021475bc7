/*
 * Shows AppItems as icon-and-name cells, decoding each icon from the item's byte array on every
 * bind. removeItem deletes an entry from the backing list and notifies the RecyclerView. Both
 * clicks and long clicks report the row's layout position. The two listeners must be set before
 * rows are created, since each holder checks them once in its constructor.
 */
package com.belnenex.client.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.client.R;
import com.belnenex.client.bean.AppItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.belnenex.client.callback.OnItemLongClickListener;

import java.util.List;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The list passed to the constructor, held by reference; removeItem changes it directly.
     */
    private List<AppItem> mAppItems;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;

    public ProgramAdapter(Context context, List<AppItem> appItems) {
        mContext = context;
        mAppItems = appItems;
    }

    public AppItem getAppItem(int position){
        if(position>=mAppItems.size()){
            return null;
        }
        return mAppItems.get(position);
    }

    /**
     * Returns false with no change for a position at or past the end; the list is updated before
     * notifyItemRemoved so that getItemCount already matches when the change is animated. A
     * negative position throws from List.remove.
     */
    public boolean removeItem(int position) {
        if (position >= mAppItems.size()) {
            return false;
        } else {
            mAppItems.remove(position);
            notifyItemRemoved(position);
            return true;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_program, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppItem appItem = mAppItems.get(position);
        // decodeByteArray returns null for bytes it cannot decode, which leaves the icon empty; a
        // null icon array throws when its length is read.
        holder.ivIcon.setImageBitmap(BitmapFactory.decodeByteArray(appItem.getAppIcon(), 0, appItem.getAppIcon().length));
        holder.tvName.setText(appItem.getAppName());
    }

    @Override
    public int getItemCount() {
        return mAppItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            if (mItemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The layout position is read at click time, so after a removal the index
                        // matches the row's current place.
                        mItemClickListener.onItemClick(ProgramAdapter.this, getLayoutPosition());
                    }
                });
            }
            if (mItemLongClickListener != null) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so the click listener does not
                        // also fire for it.
                        mItemLongClickListener.onItemLongClick(ProgramAdapter.this, getLayoutPosition());
                        return true;
                    }
                });
            }
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_item_program);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_program);
        }
    }
}
