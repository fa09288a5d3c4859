/*
 * Shows a keyword list as rows with remove buttons. A button tap does not change the list; it
 * passes the row's current index to the listener, and the row goes away only if removeKeyword is
 * then called. addKeyword and removeKeyword notify only the changed row, while setKeywords copies
 * the new list and redraws everything.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import java.util.ArrayList;

/**
 * Rows of keywords, each with a remove button that asks the listener to remove it.
 */
public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.ViewHolder> {

    public interface OnKeywordRemoveListener {
        void onKeywordRemove(int index);
    }

    private final Context context;
    private ArrayList<String> keywords;
    private OnKeywordRemoveListener removeListener;

    public KeywordAdapter(Context context, ArrayList<String> keywords) {
        this.context = context;
        // Keeps the caller's list itself, while setKeywords copies; a null list starts empty.
        this.keywords = keywords == null ? new ArrayList<String>() : keywords;
    }

    public void setOnKeywordRemoveListener(OnKeywordRemoveListener listener) {
        removeListener = listener;
    }

    public void removeKeyword(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list; the rows below shift up.
        keywords.remove(index);
        notifyItemRemoved(index);
    }

    public void addKeyword(String keyword) {
        keywords.add(keyword);
        // Notifies the new last index: adding to three keywords notifies index 3.
        notifyItemInserted(keywords.size() - 1);
    }

    public ArrayList<String> getKeywords() {
        // The live list, so callers see, and can change, the adapter's data.
        return keywords;
    }

    /**
     * Null empties the list.
     */
    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords == null ? new ArrayList<String>() : new ArrayList<>(keywords);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_keyword, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.keyword.setText(keywords.get(position));
        // Set on each bind; the index is read at tap time because the bound position goes stale
        // after removals above this row.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = holder.getAdapterPosition();
                // Taps while the position is NO_POSITION, during a pending change, are ignored.
                if (removeListener != null && index != RecyclerView.NO_POSITION) {
                    removeListener.onKeywordRemove(index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView keyword;
        final Button remove;

        ViewHolder(View itemView) {
            super(itemView);
            keyword = (TextView) itemView.findViewById(R.id.text_keyword);
            remove = (Button) itemView.findViewById(R.id.btn_remove_keyword);
        }
    }
}
