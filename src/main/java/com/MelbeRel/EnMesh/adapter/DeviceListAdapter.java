/*
 * Adapts a list of MeshHttpConnector.MeshNode to ListView rows, drawing each node's name into a
 * reused row view. The list is held by reference and returned as is by getNodes, so changes to it
 * show after notifyDataSetChanged.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * Shows one row per mesh node, with the node's name.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * The caller's list, not a copy; its size is the row count.
     */
    private final ArrayList<MeshHttpConnector.MeshNode> nodes;

    public DeviceListAdapter(Context context, ListView listView, ArrayList<MeshHttpConnector.MeshNode> nodes) {
        this.inflater = LayoutInflater.from(context);
        this.nodes = nodes;
    }

    public ArrayList<MeshHttpConnector.MeshNode> getNodes() {
        return this.nodes;
    }

    @Override
    public int getCount() {
        return this.nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return this.nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change when nodes move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no view is offered for reuse.
            convertView = this.inflater.inflate(R.layout.item_easysetup_device, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.device_name)).setText(this.nodes.get(position).name);
        return convertView;
    }
}
