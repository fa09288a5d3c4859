/*
 * Shows the home page. Each resume clears needRefresh, sets the home title on the HomeActivity
 * host, and writes the host from AppSettings login info into the status line.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import core.AppSettings;

/**
 * The home page: the router this session is logged in to.
 */
public class SessionState extends Fragment {

    public static boolean needRefresh = false;

    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_state, container, false);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        needRefresh = false;
        ((HomeActivity) getActivity()).setToolbarTitle(R.string.home_title);
        // statusText was found in onCreateView, which runs before onResume.
        statusText.setText(getString(R.string.home_connected, AppSettings.getLoginInfo().host));
    }
}
