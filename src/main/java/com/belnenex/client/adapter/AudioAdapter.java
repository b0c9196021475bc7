/*
 * Binds AudioItems to a RecyclerView, showing a letter header above items flagged as first, then
 * each item's title and duration. getPosition turns a letter into the adapter position of the
 * first item carrying that letter, or the nearest following letter present in mLetters. Clicks
 * report the row's current layout position, and the listener must be set before rows are created,
 * because each holder wires it only in its constructor.
 */
package com.belnenex.client.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenex.client.R;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.belnenex.client.util.CommonUtils;

import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    private Context mContext;
    private List<AudioItem> mAudioItems;
    /**
     * Letters that occur among the items; getPosition checks this list before it scans the items
     * themselves.
     */
    private List<String> mLetters;
    private OnItemClickListener mListener;

    public AudioAdapter(Context context, List<AudioItem> audioItems,List<String> letters) {
        mContext = context;
        mAudioItems = audioItems;
        mLetters=letters;
    }

    /**
     * Returns null for a position at or past the end; a negative position still throws from
     * List.get.
     */
    public AudioItem getAudioItem(int position){
        if(position>=mAudioItems.size()){
            return null;
        }
        return mAudioItems.get(position);
    }

    /**
     * Advances the letter with CommonUtils.getNextLetter until mLetters contains it; if that
     * yields null, or no item carries the letter, the last position (size minus one) is returned,
     * which is -1 for an empty list.
     */
    public int getPosition(String letter){
        while(true){
            if(mLetters.contains(letter)){
                break;
            }
            letter= CommonUtils.getNextLetter(letter);
            if(letter==null){
                break;
            }
        }

        if(letter==null){
            return mAudioItems.size()-1;
        }

        // Returns the first matching item, which is the start of that letter's run when items are
        // ordered by letter.
        for(int i=0;i<mAudioItems.size();i++){
            if(mAudioItems.get(i).getLetter().equals(letter)){
                return i;
            }
        }

        return mAudioItems.size()-1;
    }

    public String getLetter(int position){
        return mAudioItems.get(position).getLetter();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_audio, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem audioItem = mAudioItems.get(position);
        // Holders are reused, so visibility is set in both branches; otherwise a header from an
        // earlier item would stay visible.
        if(audioItem.isFirst()){
            holder.tvLetter.setVisibility(View.VISIBLE);
            holder.tvLetter.setText(audioItem.getLetter());
        }else{
            holder.tvLetter.setVisibility(View.GONE);
        }
        holder.tvName.setText(audioItem.getTitle());
        holder.tvDuration.setText(audioItem.getDuration());
    }

    @Override
    public int getItemCount() {
        return mAudioItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLetter;
        RelativeLayout rlItem;
        TextView tvName;
        TextView tvDuration;
        TextView tvCast;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_item_audio);
            // Checked once per holder, so a listener set after holders exist never reaches them;
            // getLayoutPosition is read at click time, so it reflects the row's current place.
            if (mListener != null) {
                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(AudioAdapter.this, getLayoutPosition());
                    }
                });
            }

            tvLetter=(TextView)itemView.findViewById(R.id.tv_item_audio_letter);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_audio_name);
            tvDuration = (TextView) itemView.findViewById(R.id.tv_item_audio_duration);
            tvCast = (TextView) itemView.findViewById(R.id.tv_item_audio_cast);

        }
    }
}
