/*
 * Fills a RecyclerView grid with thumbnails of PhotoItem files, loaded by Picasso into each cell.
 * Each image is resized to THUMB_SIZE on both sides and center-cropped, with the same drawable
 * shown while loading and on failure. A tap on a cell reports its layout position to the listener,
 * which is attached only if it was set before the cells were created.
 */
package com.belnenex.client.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnenex.client.Consts;
import com.belnenex.client.R;
import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.ViewHolder> {

    private Context mContext;
    private List<PhotoItem> mPhotoItems;
    private Picasso mPicasso;
    private OnItemClickListener mListener;

    public PhotoGridAdapter(Context context, List<PhotoItem> photoItems) {
        mContext = context;
        mPhotoItems = photoItems;
        // One Picasso instance is obtained up front and reused for every bind.
        mPicasso = Picasso.with(context);
    }

    /**
     * Null for a position at or past the end; a negative position throws.
     */
    public PhotoItem getPhotoItem(int position){
        if(position>=mPhotoItems.size()){
            return null;
        }
        return mPhotoItems.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_photo_grid, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PhotoItem photoItem = mPhotoItems.get(position);
        // Picasso's into cancels any earlier request for the same ImageView, so a recycled cell is
        // not later overwritten by the photo it showed before; centerCrop depends on the preceding
        // resize.
        mPicasso.load(photoItem.getFile()).resize(Consts.THUMB_SIZE, Consts.THUMB_SIZE)
                .placeholder(R.drawable.ic_thumb_image)
                .error(R.drawable.ic_thumb_image)
                .centerCrop()
                .into(holder.ivIcon);
    }

    @Override
    public int getItemCount() {
        return mPhotoItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            // The listener goes on the whole cell and is checked once per holder, so it must be
            // set before cells are created.
            if (mListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(PhotoGridAdapter.this, getLayoutPosition());
                    }
                });
            }

            ivIcon = (ImageView) itemView.findViewById(R.id.iv_item_photo_grid);

        }
    }
}
