/*
 * Supplies a fixed array of mode names to a spinner, using the platform's stock layouts for the
 * closed row and for the dropdown rows.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over the WAN connection type names.
 */
public class RoutingModeAdapter extends ArrayAdapter<String> {

    public RoutingModeAdapter(Context context, String[] modes) {
        super(context, android.R.layout.simple_spinner_item, modes);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
