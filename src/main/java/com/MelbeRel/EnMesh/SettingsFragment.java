/*
 * Lists the settings rows. bindRow ties each row to a page class. A tap builds a new instance of
 * that page and swaps it into flContent with a back stack entry, so back returns to this list.
 * onResume resets the title each time the list shows again.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trendnet.meshapp.R;

/**
 * The settings list. Each row opens its page into flContent on the back stack "SettingsFragment".
 */
public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        bindRow(view, R.id.row_internet, SettingsWanFragment.class);
        bindRow(view, R.id.row_countrycode, CountryCodeFragment.class);
        bindRow(view, R.id.row_schedule, ScheduleRebootFragment.class);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).setToolbarTitle(R.string.settings_title);
    }

    /**
     * Fragment.instantiate builds the page by class name, so each page class needs a public
     * no-argument constructor; every tap makes a new instance.
     */
    private void bindRow(View view, int rowId, final Class<? extends Fragment> page) {
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the page and brings this list back, which runs onResume and restores
                // the title.
                getFragmentManager().beginTransaction()
                        .replace(R.id.flContent, Fragment.instantiate(getActivity(), page.getName()))
                        .addToBackStack("SettingsFragment")
                        .commit();
            }
        });
    }
}
