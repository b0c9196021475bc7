/*
 * Lays out VideoItems as grid cells, each with a thumbnail loaded asynchronously by an
 * AsyncThumbLoader, an optional date header and a duration. Before a load starts, the ImageView is
 * tagged with the video's path, and a finished load applies its bitmap only if the tag still
 * matches, so a reused cell does not show another video's thumbnail. getItemViewType marks an item
 * flagged last with an odd index as TYPE_DOUBLE, and the bind shows an empty filler block for it.
 * setThumbLoader must be called before the first bind, since onBindViewHolder calls the loader
 * directly.
 */
package com.belnenex.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenex.client.R;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.belnenex.client.engine.AsyncThumbLoader;

import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType; both inflate the same layout and differ only in
     * whether the filler is visible.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_DOUBLE = 1;

    private Context mContext;
    private List<VideoItem> mVideoItems;
    private OnItemClickListener mListener;

    private AsyncThumbLoader mThumbLoader;

    public VideoGridAdapter(Context context, List<VideoItem> videoItems) {
        mContext = context;
        mVideoItems = videoItems;
    }

    public void setThumbLoader(AsyncThumbLoader thumbLoader) {
        mThumbLoader = thumbLoader;
    }

    public VideoItem getVideoItem(int position){
        if(position>=mVideoItems.size()){
            return null;
        }
        return mVideoItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        VideoItem videoItem = mVideoItems.get(position);
        // Tests oddness with the low bit: a last item at index 3 gives 3 & 1 = 1, so it is
        // TYPE_DOUBLE, while one at index 4 gives 4 & 1 = 0, so it is TYPE_NORMAL.
        if (videoItem.isLast() && (videoItem.getIndex() & 1) != 0) {
            return TYPE_DOUBLE;
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_video_grid, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        VideoItem videoItem = mVideoItems.get(position);
        // The tag is set first and the placeholder shown at once, so a late callback for the item
        // previously bound here fails the tag check and its old image is cleared immediately.
        holder.ivIcon.setTag(videoItem.getPathName());
        holder.ivIcon.setImageResource(R.drawable.ic_thumb_video);
        mThumbLoader.loadThumb(videoItem, new AsyncThumbLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap, String pathName) {
                // A callback may arrive after this holder has been rebound to another item;
                // comparing paths drops such results. onError does nothing, so the placeholder
                // stays.
                if (pathName.equals(holder.ivIcon.getTag())) {
                    holder.ivIcon.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onError(String pathName) {

            }
        });
        if (videoItem.isFirst()) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(videoItem.getDate());
        } else if (videoItem.getIndex() == 2) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(null);
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }
        holder.tvDuration.setText(videoItem.getDuration());

        // Recomputes the view type for this position; the filler's visibility is set in both
        // branches because cells are reused.
        if (getItemViewType(position) == TYPE_DOUBLE) {
            holder.rlEmpty.setVisibility(View.VISIBLE);
        } else {
            holder.rlEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mVideoItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlItem;
        RelativeLayout rlEmpty;
        ImageView ivIcon;
        TextView tvDate;
        TextView tvDuration;
        TextView tvCast;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_item_video_grid);
            // Wired once per holder, so setOnItemClickListener must run before cells are created;
            // the position is read at click time.
            if (mListener != null) {
                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(VideoGridAdapter.this, getLayoutPosition());
                    }
                });
            }

            rlEmpty = (RelativeLayout) itemView.findViewById(R.id.rl_item_video_grid_empty);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_item_video_grid_icon);
            tvDate = (TextView) itemView.findViewById(R.id.tv_item_video_grid_date);
            tvDuration = (TextView) itemView.findViewById(R.id.tv_item_video_grid_duration);
            tvCast = (TextView) itemView.findViewById(R.id.tv_item_video_grid_cast);

        }
    }
}
