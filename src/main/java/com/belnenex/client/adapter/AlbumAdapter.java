/*
 * Feeds a ListView with one row per AlbumItem, showing its info text, a selection mark and a
 * divider. Rows are recycled through a ViewHolder kept in each view's tag. The mark is drawn on
 * the row whose position matches the value last passed to setCurrentPosition.
 */
package com.belnenex.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.client.R;
import com.belnenex.client.bean.AlbumItem;

import java.util.List;

public class AlbumAdapter extends BaseAdapter{

    private Context mContext;
    private List<AlbumItem> mAlbumItems;

    /**
     * Position of the marked row; it starts at 0, so the first row is marked until another value
     * is set.
     */
    private int mCurrentPosition;

    public AlbumAdapter(Context context,List<AlbumItem> albumItems){
        mContext=context;
        mAlbumItems=albumItems;
    }

    /**
     * Only stores the value; rows pick up the new mark the next time getView runs for them.
     */
    public void setCurrentPosition(int position){
        mCurrentPosition=position;
    }

    @Override
    public int getCount() {
        return mAlbumItems.size();
    }

    @Override
    public AlbumItem getItem(int position) {
        return mAlbumItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final AlbumItem item=mAlbumItems.get(position);
        // A recycled row already carries its holder in its tag, so the findViewById lookups happen
        // once per inflated view.
        if(convertView==null){
            convertView=View.inflate(mContext,R.layout.item_album,null);
            holder=new ViewHolder();
            holder.tvName=(TextView)convertView.findViewById(R.id.tv_item_album_name);
            holder.ivSelect=(ImageView)convertView.findViewById(R.id.iv_item_album_select);
            holder.ivDivider=(ImageView)convertView.findViewById(R.id.iv_item_album_divider);

            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        holder.tvName.setText(item.getInfo());
        holder.ivSelect.setSelected(mCurrentPosition==position);
        // The divider is hidden on the last row; INVISIBLE rather than GONE keeps that row the
        // same height as the others.
        if(position==getCount()-1){
            holder.ivDivider.setVisibility(View.INVISIBLE);
        }else{
            holder.ivDivider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class ViewHolder{
        TextView tvName;
        ImageView ivSelect;
        ImageView ivDivider;
    }
}
