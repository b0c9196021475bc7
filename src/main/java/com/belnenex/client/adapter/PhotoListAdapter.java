/*
 * Lists PhotoItems in a RecyclerView, each with a Picasso thumbnail, a date header on items
 * flagged first, a title, a size string and a divider. Thumbnails are resized to THUMB_SIZE,
 * center-cropped and given a placeholder that also shows on failure. The divider's left indent is
 * one of two dp values converted with the density captured at construction. Clicks report the
 * row's layout position to a listener that must be set before rows are created.
 */
package com.belnenex.client.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenex.client.Consts;
import com.belnenex.client.R;
import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Screen density read once in the constructor; dp2px uses it for every conversion.
     */
    private float mDensity;
    private List<PhotoItem> mPhotoItems;
    private Picasso mPicasso;
    private OnItemClickListener mListener;

    public PhotoListAdapter(Context context, List<PhotoItem> photoItems) {
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        mPhotoItems = photoItems;
        mPicasso = Picasso.with(context);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: at density 2.0, 95dp gives 190.5,
     * which truncates to 190 px, and 27dp gives 54.5, which truncates to 54 px.
     */
    public int dp2px(float dp) {
        return (int) (mDensity * dp + 0.5f);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_photo_list, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PhotoItem photoItem = mPhotoItems.get(position);
        // into replaces any pending load for this ImageView, so a reused row does not receive a
        // previous row's photo.
        mPicasso.load(photoItem.getFile()).resize(Consts.THUMB_SIZE, Consts.THUMB_SIZE)
                .placeholder(R.drawable.ic_thumb_image)
                .error(R.drawable.ic_thumb_image)
                .centerCrop()
                .into(holder.ivIcon);
        // Visibility is set in both branches because rows are recycled and may carry a header from
        // an earlier item.
        if(photoItem.isFirst()){
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(photoItem.getDate());
        }else{
            holder.tvDate.setVisibility(View.GONE);
        }
        holder.tvName.setText(photoItem.getTitle());
        holder.tvSize.setText(photoItem.getSize(mContext));
        // Items flagged last use the shorter 27dp indent so their divider reaches further left;
        // the padding is set on every bind for the same recycling reason.
        if (photoItem.isLast()) {
            holder.ivDivider.setPadding(dp2px(27f), 0, 0, 0);
        } else {
            holder.ivDivider.setPadding(dp2px(95f), 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        return mPhotoItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlItem;
        ImageView ivIcon;
        ImageView ivDivider;
        TextView tvDate;
        TextView tvName;
        TextView tvSize;
        TextView tvCast;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_item_photo_list);
            // Checked only when the holder is built, and the position is read at click time with
            // getLayoutPosition.
            if (mListener != null) {
                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(PhotoListAdapter.this, getLayoutPosition());
                    }
                });
            }
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_item_photo_list_icon);
            ivDivider = (ImageView) itemView.findViewById(R.id.iv_item_photo_list_divider);
            tvDate = (TextView) itemView.findViewById(R.id.tv_item_photo_list_date);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_photo_list_name);
            tvSize = (TextView) itemView.findViewById(R.id.tv_item_photo_list_size);
            tvCast=(TextView)itemView.findViewById(R.id.tv_item_photo_list_cast);
        }
    }
}
