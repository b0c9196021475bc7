/*
 * Binds a list of VideoItem entries to RecyclerView rows, each showing an asynchronously loaded
 * thumbnail, an optional date header, the title, the duration and a divider. A loader must be set
 * through setThumbLoader before the first row is bound, because binding calls it without a null
 * check. Each thumbnail request is matched to its row by the video's path stored as the icon's
 * tag, so a late result for a recycled row is dropped. The click listener is read when a
 * ViewHolder is created, so it has to be set before rows are created to take effect.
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

/**
 * 视频列表适配器
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    private Context mContext;
    private float mDensity;

    private AsyncThumbLoader mThumbLoader;

    private List<VideoItem> mVideoItems;

    private OnItemClickListener mListener;

    public VideoListAdapter(Context context, List<VideoItem> videoItems) {
        this.mContext = context;
        // Screen density is read once here and reused by dp2px for every bind.
        this.mDensity = context.getResources().getDisplayMetrics().density;
        this.mVideoItems = videoItems;
    }

    public void setThumbLoader(AsyncThumbLoader thumbLoader) {
        this.mThumbLoader = thumbLoader;
    }

    public int dp2px(float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 27dp at density 2.75
        // gives 74.25 + 0.5 = 74.75, which becomes 74.
        return (int) (dpValue * mDensity + 0.5f);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = View.inflate(mContext, R.layout.item_video_list, null);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final VideoItem videoItem = mVideoItems.get(position);

        //视频缩略图
        holder.ivIcon.setTag(videoItem.getPathName());
        // Resetting to the placeholder first keeps a recycled row from showing the previous
        // video's thumbnail while the new one loads.
        holder.ivIcon.setImageResource(R.drawable.ic_thumb_video);
        mThumbLoader.loadThumb(videoItem, new AsyncThumbLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap, String pathName) {
                // The callback may arrive after this holder has been rebound to another video, so
                // the bitmap is applied only if the tag still holds this path.
                if (pathName.equals(holder.ivIcon.getTag())) {
                    holder.ivIcon.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onError(String pathName) {}
        });

        //视频日期
        if (videoItem.isFirst()) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(videoItem.getDate());
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

        //视频名称
        holder.tvName.setText(videoItem.getTitle());

        //视频时长
        holder.tvDuration.setText(videoItem.getDuration());

        //底部分割线
        if (videoItem.isLast()) {
            // The last item of a group gets a 27dp left inset and the others 95dp, so a group's
            // final divider reaches nearer the left edge.
            holder.ivDivider.setPadding(dp2px(27), 0,0,0);
        } else {
            holder.ivDivider.setPadding(dp2px(95), 0, 0,0);
        }
    }

    @Override
    public int getItemCount() {
        return mVideoItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 分享视频列表项
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlItem;
        ImageView ivIcon;       //缩略图
        ImageView ivDivider;    //视频分割线
        TextView tvDate;        //视频日期
        TextView tvName;        //视频名称
        TextView tvDuration;    //视频时长
        TextView tvCast;        //视频投射

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_item_video_list);
            // The listener is captured only when the holder is built; holders created while
            // mListener is null never get a click handler.
            if (mListener != null) {
                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLayoutPosition is read at click time, so it reflects the row's
                        // current position rather than the one it had when bound.
                        mListener.onItemClick(VideoListAdapter.this, getLayoutPosition());
                    }
                });
            }
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_item_video_list_icon);
            ivDivider = (ImageView) itemView.findViewById(R.id.iv_item_video_list_divider);
            tvDate = (TextView) itemView.findViewById(R.id.tv_item_video_list_date);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_video_list_name);
            tvDuration = (TextView) itemView.findViewById(R.id.tv_item_video_list_duration);
            tvCast = (TextView) itemView.findViewById(R.id.tv_item_video_list_cast);
        }
    }
}
