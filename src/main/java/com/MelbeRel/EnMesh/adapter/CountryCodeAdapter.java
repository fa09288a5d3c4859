/*
 * Binds a string array to radio rows with one selected index, -1 for none. setSelected and
 * setItems change the selection and redraw all rows, so the old radio unchecks when a new one is
 * checked. Taps are read from the holder's current position at click time and forwarded as
 * AdapterView-style callbacks.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.trendnet.meshapp.R;

/**
 * Country names with a radio mark on the selected one. Row taps reach the listener as
 * onItemClick(null, row, position, position).
 */
public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private String[] items;
    /**
     * -1 means no row is checked; any index outside the array also checks none.
     */
    private int selected = -1;
    private AdapterView.OnItemClickListener listener;

    public CountryCodeAdapter(Context context, String[] items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setSelected(int position, boolean isSelected) {
        if (isSelected) {
            selected = position;
        } else if (selected == position) {
            selected = -1;
        }
        // Full redraw, because both the old and the new selected rows change.
        notifyDataSetChanged();
    }

    public void setItems(String[] items, int selected) {
        this.items = items;
        // Not range-checked; an index past the end simply leaves every radio unchecked.
        this.selected = selected;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.item_country_code, parent, false));
        // Set once per holder; the position is read at tap time so recycled or moved rows report
        // their current index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // Taps that land while the position is NO_POSITION, during layout changes, are
                // dropped.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(null, view, position, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.radio.setText(items[position]);
        holder.radio.setChecked(position == selected);
    }

    @Override
    public int getItemCount() {
        // A null array shows no rows.
        return items == null ? 0 : items.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton radio;

        ViewHolder(View itemView) {
            super(itemView);
            radio = (RadioButton) itemView.findViewById(R.id.radio_country);
        }
    }
}
