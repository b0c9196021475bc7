/*
 * Binds DocumentItems to a RecyclerView, each with a type icon, a date header shown only on items
 * flagged first, a title, a size string built with the context, and a divider. The divider's left
 * indent depends on whether the item is flagged last, and dp2px turns the two fixed indents into
 * pixels using the density read in the constructor. Item clicks report the row's layout position
 * to a listener that must be set before holders are created.
 */
package com.belnenex.client.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenex.client.R;
import com.belnenex.client.bean.DocumentItem;
import com.belnenex.client.callback.OnItemClickListener;

import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Screen density, read once from the context's resources at construction.
     */
    private float mDensity;
    private List<DocumentItem> mDocumentItems;
    private OnItemClickListener mListener;

    public DocumentAdapter(Context context, List<DocumentItem> documentItems) {
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        mDocumentItems = documentItems;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 27dp gives 40.5
     * + 0.5 = 41 px, and 95dp gives 142.5 + 0.5 = 143 px.
     */
    public int dp2px(float dp) {
        return (int) (mDensity * dp + 0.5f);
    }

    /**
     * Null for a position at or past the end; a negative position throws.
     */
    public DocumentItem getDocumentItem(int position){
        if(position>=mDocumentItems.size()){
            return null;
        }
        return mDocumentItems.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_document, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DocumentItem documentItem = mDocumentItems.get(position);
        holder.ivIcon.setImageResource(documentItem.getResId());
        // Both branches set visibility because holders are recycled between items.
        if(documentItem.isFirst()){
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(documentItem.getDate());
        }else{
            holder.tvDate.setVisibility(View.GONE);
        }
        holder.tvName.setText(documentItem.getTitle());
        holder.tvSize.setText(documentItem.getSize(mContext));
        // Items flagged last get a 27dp indent, so their divider starts further left than the 95dp
        // one used otherwise; padding is set on every bind because holders are reused.
        if(documentItem.isLast()){
            holder.ivDivider.setPadding(dp2px(27f),0,0,0);
        }else{
            holder.ivDivider.setPadding(dp2px(95f),0,0,0);
        }

    }

    @Override
    public int getItemCount() {
        return mDocumentItems.size();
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
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_item_document);
            // Wired once per holder, so setOnItemClickListener has to be called before the list
            // creates its rows.
            if (mListener != null) {
                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onItemClick(DocumentAdapter.this, getLayoutPosition());
                    }
                });
            }
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_item_document_icon);
            ivDivider = (ImageView) itemView.findViewById(R.id.iv_item_document_divider);
            tvDate = (TextView) itemView.findViewById(R.id.tv_item_document_date);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_document_name);
            tvSize = (TextView) itemView.findViewById(R.id.tv_item_document_size);
            tvCast=(TextView)itemView.findViewById(R.id.tv_item_document_cast);
        }
    }
}
