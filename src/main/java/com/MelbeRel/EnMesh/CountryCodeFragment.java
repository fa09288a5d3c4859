/*
 * Lets the user pick the device's country code from a list and sends the choice to the mesh
 * device. The names and numeric codes come from resource arrays chosen by the device domain.
 * onCreateView builds the list and preselects the entry that matches the device's current code.
 * Saving calls MeshHttpConnector.SetCountryCode with code 100, and the reply returns through the
 * handler and dispatchResult to onSaveResult. The saving flag, set by setSaving together with the
 * activity's progress indicator, makes list taps ignored while a request is outstanding.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.MelbeRel.EnMesh.adapter.CountryCodeAdapter;
import com.senao.util.Logger;
import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

public class CountryCodeFragment extends android.support.v4.app.Fragment {
    private static final boolean debug = core.AppConfig.DEBUG;

    private RelativeLayout saveLayout;

    private RecyclerView countryList;

    private CountryCodeAdapter countryAdapter;

    private String[] countryNames;
    private int[] countryCodes;

    private HomeActivity homeActivity;

    private boolean saving = false;

    private int selectedIndex;

    /**
     * Replies from MeshHttpConnector arrive here on the thread that created the handler, and their
     * what code picks the branch in dispatchResult.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dispatchResult(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Code 100 is the one that saveCountryCode passes to SetCountryCode. A payload that is not a
     * Boolean is passed on as null, which onSaveResult treats as failure.
     */
    private void dispatchResult(int what, Object obj) {
        switch (what) {
            case 100:
                if (null != obj && obj instanceof Boolean) {
                    onSaveResult((Boolean) obj);
                } else {
                    onSaveResult(null);
                }
                break;
            default:
                Logger.warn("Activity_Walkthrough_step_7_countrycode", "unknown update message: " + what + "!");
                break;
        }
    }

    private void onSaveResult(Boolean result) {
        // Saving is cleared before branching, so both success and failure hide the progress and
        // let list taps through again.
        setSaving(false);

        if (null != result && result) {
            FirmwareUpdateNotifyDialogFragment dialog =
                    FirmwareUpdateNotifyDialogFragment.newInstance();
            dialog.setTargetFragment(this, 1);

            // Added allowing state loss, as a reply may come while the app is in the background.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(dialog, "FirmwareUpdateNotifyDialogFragment").commitAllowingStateLoss();
            dialog.startWaiting(homeActivity, "NetWork", 60);

        } else {
            if (debug) Log.d("Result", "pw error");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = (HomeActivity) getActivity();
    }

    /**
     * A reply still due when the screen is gone is dropped, and its progress is hidden.
     */
    @Override
    public void onDestroy() {
        MeshHttpConnector.stopRequests(handler);
        handler.removeCallbacksAndMessages(null);
        if (saving) setSaving(false);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        homeActivity.setToolbarTitle(R.string.settings_countrycode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_countrycode, container, false);

        countryList = (RecyclerView) view.findViewById(R.id.recyclerView);

        // The country list depends on the device's domain
        Resources resources = getResources();
        // Domains 0 and 1 each have their own pair of arrays, and every other domain value falls
        // to the shared 2_3 pair. Names and codes are parallel: the name at position i is saved as
        // the code at position i.
        if(core.AppSettings.getDomain()==0)
        {
            countryNames = resources.getStringArray(R.array.countrycode_domain_0);
            countryCodes = resources.getIntArray(R.array.countrycode_int_domain_0);
        } else if(core.AppSettings.getDomain()==1) {
            countryNames = resources.getStringArray(R.array.countrycode_domain_1);
            countryCodes = resources.getIntArray(R.array.countrycode_int_domain_1);
        }else {
            countryNames = resources.getStringArray(R.array.countrycode_domain_2_3);
            countryCodes = resources.getIntArray(R.array.countrycode_int_domain_2_3);
        }

        countryAdapter = new CountryCodeAdapter(homeActivity, countryNames);

        countryList.setAdapter(countryAdapter);
        countryList.setHasFixedSize(true);
        countryList.setLayoutManager(new LinearLayoutManager(homeActivity));

        countryList.setVisibility(View.VISIBLE);

        selectedIndex = 0;
        // Preselects the entry whose code equals the device's current code. With no match, the
        // first entry stays selected. For example, if the current code equals countryCodes[3],
        // selectedIndex becomes 3.
        for (int i = 0; i < countryNames.length; ++i) {
            if (core.AppSettings.getDeviceInfo().countryCode == countryCodes[i]) {
                selectedIndex = i;
                break;
            }
        }

        countryAdapter.setSelected(selectedIndex, true);
        countryAdapter.setItems(countryNames, selectedIndex);

        // The listener is registered before saveLayout is looked up below. This works because it
        // only runs on a later tap, after onCreateView has returned and saveLayout is set.
        countryAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps are ignored while a save is outstanding, so the selection cannot change
                // under a pending request.
                if (saving) {
                    return;
                } else {

                    countryAdapter.setSelected(position, true);
                    countryAdapter.setItems(countryNames,position);

                    selectedIndex = position;

                    // Any tap, even on the entry that is already selected, enables the save
                    // button.
                    saveLayout.setAlpha(1f);
                    saveLayout.setEnabled(true);
                }
            }
        });

        saveLayout = (RelativeLayout) view.findViewById(R.id.save_layout);
        // Save starts dimmed and disabled, so nothing is sent until the user has tapped an entry.
        saveLayout.setAlpha(0.5f);
        saveLayout.setEnabled(false);
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCountryCode(countryCodes[selectedIndex]);
            }
        });

        return view;
    }

    private void saveCountryCode(int code) {
        setSaving(true);

        // The reply comes back to the handler with code 100. When the request cannot be sent, the
        // login screen is started and this activity finishes.
        if (!MeshHttpConnector.SetCountryCode(code, handler,
                100)) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Keeps the activity's progress indicator in step with the flag that blocks list taps.
     */
    private void setSaving(boolean save) {
        homeActivity.showProgress(save);
        saving = save;
    }
}
