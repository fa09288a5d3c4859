/*
 * Shows and edits a mesh router's internet (WAN) connection over HTTP, chaining its requests
 * through one Handler keyed by message codes. On resume it fetches LAN settings (103), and that
 * reply starts the WAN fetch (101), whose reply fills the form. The LAN address and mask are kept
 * for checking static and tunnel addresses. A spinner picks one of five connection modes and shows
 * only that mode's input group. Saving checks the form for the chosen mode, sends the settings
 * (100), logs out (102) and shows a dialog that waits for the device, while setBusy dims the
 * controls during each request.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeRel.EnMesh.adapter.RoutingModeAdapter;
import com.senao.util.Logger;
import com.trendnet.meshapp.R;
import core.AppConfig;
import core.AppSettings;
import common.WanUtils;
import connect.MeshHttpConnector;

/**
 * Listens to its own spinner. onItemSelected maps positions to visible groups, while the save
 * click and populateWanSettings each hold their own copy of the same position numbers (0 PPPoE, 1
 * DHCP, 2 Static IP, 3 PPTP, 4 L2TP), so all three must change together.
 */
public class SettingsWanFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Build-wide debug flag. Here it only decides whether a failed request start is logged; the
     * requests themselves run either way.
     */
    private final static boolean DEBUG = AppConfig.debug;
    private HomeActivity homeActivity;
    private Spinner routingModeSpinner;
    private LinearLayout pppoeGroup;
    private LinearLayout staticGroup;
    private RelativeLayout dhcpGroup;
    private EditText pppoeUsername, pppoePassword;
    private EditText ipAddress, subnetMask, defaultGateway, primaryDns, secondaryDns;
    private AppCompatCheckBox pppoeCheckBox;
    private CheckBox routerModeCheckBox;
    private MeshHttpConnector connector = null;
    /**
     * Last WAN settings received from the device. Its tunnelOption is read when checking PPTP or
     * L2TP input, so those checks rely on a WAN load having succeeded first.
     */
    private MeshHttpConnector.WanSettings wanSettings;
    /**
     * WAN address reported by the device. It is compared with the tunnel server field on save and
     * passed to the static tunnel address check.
     */
    private String currentIpAddress;
    ArrayAdapter<CharSequence> arrayAdapter;
    RoutingModeAdapter routingModeAdapter;
    EditText pptpUsername, pptpPassword, pptpGateway, pptpIpAddress, pptpSubnetMask, pptpDefaultGateway;
    EditText l2tpUsername, l2tpPassword, l2tpGateway, l2tpIpAddress, l2tpSubnetMask, l2tpDefaultGateway;
    RadioGroup pptpRadioGroup, l2tpRadioGroup;
    /**
     * Mirror the dynamic/static radio choice for each tunnel type. They set the static flag that
     * is sent and decide whether the static address check runs.
     */
    boolean l2tpStatic, pptpStatic;
    private LinearLayout pptpLayout, l2tpLayout, pptpStaticLayout, l2tpStaticLayout;
    TextView saveButton;

    /**
     * Created with the default looper of the thread that builds the fragment, so every connector
     * reply is handled on that thread; msg.what is the code passed to each request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SettingsWanFragment.this.handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Routes a reply by its request code. For each code, a null payload or one of the wrong type
     * is passed on as null, which the receivers treat as failure; for 102 the value is not read at
     * all.
     */
    private void handleUpdate(int what, Object obj){
        switch (what) {
            case 100:{ // result of saving the WAN settings
                if(obj != null && obj instanceof Boolean) {
                    onSaveResult((Boolean) obj);
                } else {
                    onSaveResult(null);
                }
                break;
            }
            case 101:{ // WAN settings loaded
                if(obj != null && obj instanceof MeshHttpConnector.WanSettings) {
                    onWanSettingsLoaded((MeshHttpConnector.WanSettings) obj);
                } else {
                    onWanSettingsLoaded(null);
                }
                break;
            }
            case 102:{ // logout finished
                if(obj != null && obj instanceof Boolean) {
                    showFirmwareUpdateNotify((Boolean) obj);
                } else {
                    showFirmwareUpdateNotify(null);
                }
                break;
            }
            case 103:{ // LAN settings loaded
                if(obj != null && obj instanceof MeshHttpConnector.LanSettings) {
                    onLanSettingsLoaded((MeshHttpConnector.LanSettings) obj);
                } else {
                    onLanSettingsLoaded(null);
                }
                break;
            }
            // Codes other than 100 to 103 are only logged and otherwise ignored.
            default: Logger.d("SettingsWanFragment", "unknown update message: " + what + "!"); break;
        }
    }

    /**
     * Runs after the logout reply whatever its value: the session is marked ended, the busy state
     * is cleared, and a dialog is added that waits with the activity, a tag and the value 90.
     */
    private void showFirmwareUpdateNotify(final Boolean result) {
        AppSettings.loggedIn = false;
        setBusy(false);
        FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
        // Request code 1 lets the dialog report back to this fragment through the target-fragment
        // mechanism.
        dialog.setTargetFragment(this, 1);
        // Added allowing state loss, as a reply may come while the app is in the background.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(dialog, "FirmwareUpdateNotifyDialogFragment").commitAllowingStateLoss();
        dialog.startWaiting(homeActivity, "WanSettings", 90);
    }

    /**
     * A true save result moves on to logging out, whose reply arrives as 102. False, null or a
     * wrong-type reply clears the busy state and shows a connection error instead.
     */
    private void onSaveResult(Boolean result) {
        if(result != null && result) {
            // If the logout request cannot be started, no 102 reply will come, so the busy state
            // is cleared here and no dialog is shown.
            if (!MeshHttpConnector.Logout(
                AppSettings.getInstance().host,
                AppConfig.port,
                handler, 102)) {
                setBusy(false);
            }
        } else {
            setBusy(false);
            WanUtils.showConnectionError(homeActivity);
        }
    }

    /**
     * Last step of the load chain started in onResume, so busy is cleared before the result is
     * even checked.
     */
    private void onWanSettingsLoaded(MeshHttpConnector.WanSettings result) {
        setBusy(false);
        if (result == null) {
            WanUtils.showConnectionError(homeActivity);
        } else {
            String setting = result.wanType;
            currentIpAddress = result.ipAddress;
            wanSettings = result;
            // The WAN address and settings are kept even when wanType is "ERROR", so the tunnel
            // checks on save still compare against them. The form is left unfilled in that case.
            if (!setting.equals("ERROR")) {
                populateWanSettings(result);
            }
        }
    }
    /**
     * LAN address and mask from the first load. They are passed to every static and tunnel address
     * check on save.
     */
    private MeshHttpConnector.LanSettings lanSettings;

    /**
     * Second step of the load chain. The WAN request is sent only after LAN settings arrive, so
     * lanSettings is already set by the time the form is filled.
     */
    private void onLanSettingsLoaded(MeshHttpConnector.LanSettings result){
        if(result == null){
            WanUtils.showConnectionError(homeActivity);
        } else {
            lanSettings = result;
            // The request is always made first; DEBUG only decides whether a failure to start it
            // is logged, because && evaluates left to right.
            if (!MeshHttpConnector.GetApWanAllSettings(
                    AppSettings.getInstance().host,
                    AppConfig.port,
                    handler, 101) && DEBUG) {
                Log.d("SettingsWanFragment", "Login fail");
            }
        }
    }

    /**
     * Reloads on every resume, so returning to this screen refreshes the form from the device.
     * Busy stays on until the WAN reply clears it.
     */
    @Override
    public void onResume(){
        super.onResume();
        homeActivity.setTitleText(R.string.settings_internetsettings);
        setBusy(true);

        if (!MeshHttpConnector.GetLanSettings(
                AppSettings.getInstance().host,
                AppConfig.port,
                handler, 103) && DEBUG) {
            Log.d("SettingsWanFragment", "Login fail");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here. setBusy, dialogs and validation all use this activity, so the fragment
        // expects to sit in a HomeActivity.
        homeActivity = (HomeActivity) getActivity();
    }

    /**
     * A reply still due when the screen is gone is dropped, and the busy state is cleared.
     */
    @Override
    public void onDestroy() {
        MeshHttpConnector.stopRequests(handler);
        handler.removeCallbacksAndMessages(null);
        setBusy(false);
        super.onDestroy();
    }

    /**
     * Binds every view and wires the save click and both tunnel radio groups. setBusy and
     * populateWanSettings use these fields, so all of them must be found here before any reply
     * arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_wan, container, false);

        saveButton = (TextView) view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Router mode is sent as 1 only for DHCP with its box checked; every other mode
                // sends 0.
                int routerModeSetting = 0;
                // Any position not matched below, including 2, keeps this default. For example,
                // position 3 gives PPTP and position 2 stays Static IP.
                String wanMode = "Static IP";

                if (routingModeSpinner.getSelectedItemPosition() == 0) {
                    wanMode = "PPPoE";
                } else if (routingModeSpinner.getSelectedItemPosition() == 1) {
                    wanMode = "DHCP";
                    if(routerModeCheckBox.isChecked()) {
                        routerModeSetting = 1;
                    }
                } else if (routingModeSpinner.getSelectedItemPosition() == 3) {
                    wanMode = "PPTP";
                } else if (routingModeSpinner.getSelectedItemPosition() == 4) {
                    wanMode = "L2TP";
                }

                // Static IP settings, also the address fields of PPTP/L2TP
                String staticIP = "";
                String staticSubnetMask = "";
                String staticDefaultGateway = "";
                String staticPrimaryDns = "";
                String staticSecondaryDns = "";

                // PPPoE/PPTP/L2TP credentials
                String username = "";
                String password = "";

                // PPTP/L2TP settings
                String staticFlag = "";
                String myDefaultGateway = "";

                if (wanMode.equals("PPPoE")) {
                    username = pppoeUsername.getText().toString();
                    password = pppoePassword.getText().toString();
                } else if (wanMode.equals("Static IP")) {
                    staticIP = ipAddress.getText().toString();
                    staticSubnetMask = subnetMask.getText().toString();
                    staticDefaultGateway = defaultGateway.getText().toString();
                    staticPrimaryDns = primaryDns.getText().toString();
                    staticSecondaryDns = secondaryDns.getText().toString();
                } else if(wanMode.equals("PPTP")) {
                    // For tunnels, the server field travels in staticDefaultGateway and the
                    // tunnel's own gateway in myDefaultGateway. staticFlag is "1" or "0" from the
                    // radio choice, even when the static fields are hidden.
                    username = pptpUsername.getText().toString();
                    password = pptpPassword.getText().toString();
                    staticDefaultGateway = pptpGateway.getText().toString();
                    staticFlag = pptpStatic ? "1" : "0";
                    staticIP = pptpIpAddress.getText().toString();
                    staticSubnetMask = pptpSubnetMask.getText().toString();
                    myDefaultGateway = pptpDefaultGateway.getText().toString();
                } else if(wanMode.equals("L2TP")){
                    username = l2tpUsername.getText().toString();
                    password = l2tpPassword.getText().toString();
                    staticDefaultGateway = l2tpGateway.getText().toString();
                    staticFlag = l2tpStatic ? "1" : "0";
                    staticIP = l2tpIpAddress.getText().toString();
                    staticSubnetMask = l2tpSubnetMask.getText().toString();
                    myDefaultGateway = l2tpDefaultGateway.getText().toString();
                }

                // Fields the chosen mode does not use stay as empty strings. The numeric zeros and
                // trailing empty strings are sent the same way for every mode, and DHCP carries
                // only the mode and the router mode setting.
                final MeshHttpConnector.WanSettings currentSettings = new MeshHttpConnector.WanSettings(
                    routerModeSetting,
                    wanMode,
                    username,
                    password,
                    0,
                    staticIP,
                    staticSubnetMask,
                    staticDefaultGateway,
                    0,
                    staticPrimaryDns,
                    staticSecondaryDns,
                    staticFlag,
                    myDefaultGateway,
                    "",
                    "",
                    "",
                    "",
                    ""
                );
                // Each validator returns the literal "pass" on success, or else a message for the
                // error dialog. Nothing is sent when a check fails.
                if (wanMode.equals("Static IP")) {
                    String result = WanUtils.validateStaticIp(homeActivity, staticIP, staticSubnetMask, staticDefaultGateway, staticPrimaryDns, staticSecondaryDns, lanSettings.ipAddress, lanSettings.subnetMask);
                    if(result.equals("pass")) {
                        saveWanSettings(currentSettings);
                    } else {
                        showErrorDialog(getResources().getString(R.string.error_alert_title), result);
                    }
                } else if (wanMode.equals("PPPoE")) {
                    // PPPoE checks only the username and password.
                    String result = WanUtils.validatePppoe(homeActivity, username, password);
                    if(result.equals("pass")) {
                        saveWanSettings(currentSettings);
                    } else {
                        showErrorDialog(getResources().getString(R.string.error_alert_title), result);
                    }
                } else if (wanMode.equals("PPTP")) {
                    // Validation reads the fields again instead of using the locals above. The
                    // second argument is true here and false in the L2TP branch.
                    String result = (WanUtils.validateTunnel(homeActivity, true, pptpUsername.getText().toString(), pptpPassword.getText().toString(), pptpGateway.getText().toString(), pptpStatic, pptpIpAddress.getText().toString(), wanSettings.tunnelOption, pptpSubnetMask.getText().toString(), pptpDefaultGateway.getText().toString(), lanSettings.ipAddress, lanSettings.subnetMask));
                    if (result.equals("pass")) {
                        if(pptpGateway.getText().toString().equals(currentIpAddress)) {
                            showErrorDialog(homeActivity.getResources().getString(R.string.error_alert_title), homeActivity.getResources().getString(R.string.error_gateway_invalid));
                            return;
                        }
                        if (!pptpStatic) {
                            saveWanSettings(currentSettings);
                        } else {
                            // Only with static addressing are the entered address and gateway
                            // checked against the LAN and WAN addresses. Element 0 equal to "fail"
                            // blocks the save, and element 1 holds the message.
                            String[] addressCheck = WanUtils.checkTunnelStaticAddress(homeActivity, pptpIpAddress.getText().toString(), pptpDefaultGateway.getText().toString(), lanSettings.ipAddress, lanSettings.subnetMask, currentIpAddress);
                            if(addressCheck[0].equals("fail")) {
                                showErrorDialog(homeActivity.getResources().getString(R.string.error_alert_title), addressCheck[1]);
                            } else {
                                saveWanSettings(currentSettings);
                            }
                        }
                    } else {
                        showErrorDialog(homeActivity.getResources().getString(R.string.error_alert_title), result);
                    }
                } else if (wanMode.equals("L2TP")) {
                    // Same order of checks as PPTP, using the L2TP fields.
                    String result = WanUtils.validateTunnel(homeActivity, false, l2tpUsername.getText().toString(), l2tpPassword.getText().toString(), l2tpGateway.getText().toString(), l2tpStatic, l2tpIpAddress.getText().toString(), wanSettings.tunnelOption, l2tpSubnetMask.getText().toString(), l2tpDefaultGateway.getText().toString(), lanSettings.ipAddress, lanSettings.subnetMask);
                    if (result.equals("pass")) {
                        if(l2tpGateway.getText().toString().equals(currentIpAddress)) {
                            showErrorDialog(homeActivity.getResources().getString(R.string.error_alert_title), homeActivity.getResources().getString(R.string.error_gateway_invalid));
                            return;
                        }
                        if (!l2tpStatic) {
                            saveWanSettings(currentSettings);
                        } else {
                            String[] addressCheck = WanUtils.checkTunnelStaticAddress(homeActivity, l2tpIpAddress.getText().toString(), l2tpDefaultGateway.getText().toString(), lanSettings.ipAddress, lanSettings.subnetMask, currentIpAddress);
                            if (addressCheck[0].equals("fail")) {
                                showErrorDialog(homeActivity.getResources().getString(R.string.error_alert_title), addressCheck[1]);
                            } else {
                                saveWanSettings(currentSettings);
                            }
                        }
                    } else {
                        showErrorDialog(homeActivity.getResources().getString(R.string.error_alert_title), result);
                    }
                } else{
                    // DHCP has no input to check, so it is sent directly.
                    saveWanSettings(currentSettings);
                }
            }
        });

        // Default mode list. populateWanSettings swaps in the older list when the device reports a
        // serverAddress of "0".
        String[] modes = getResources().getStringArray(R.array.routing_mode_array);

        routingModeAdapter = new RoutingModeAdapter(getActivity(), modes);

        routingModeSpinner = (Spinner) view.findViewById(R.id.spinner_routing_mode);
        routingModeSpinner.setAdapter(routingModeAdapter);
        // Choosing a position only changes which group is visible. Values typed into hidden groups
        // are kept and may be shown again.
        routingModeSpinner.setOnItemSelectedListener(this);

        pppoeGroup = (LinearLayout) view.findViewById(R.id.rl_pppoe_group);
        staticGroup = (LinearLayout) view.findViewById(R.id.rl_static_group);
        dhcpGroup = (RelativeLayout) view.findViewById(R.id.fl_dhcp_group);

        pppoeUsername = (EditText) view.findViewById(R.id.edit_pppoe_username);
        pppoePassword = (EditText) view.findViewById(R.id.edit_pppoe_password);
        ipAddress = (EditText) view.findViewById(R.id.edit_ip_address);
        subnetMask = (EditText) view.findViewById(R.id.edit_subnetmask);
        defaultGateway = (EditText) view.findViewById(R.id.edit_default_gateway);
        primaryDns = (EditText) view.findViewById(R.id.edit_primary_dns);
        secondaryDns = (EditText) view.findViewById(R.id.edit_secondary_dns);
        pppoeCheckBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox_pppoe);

        routerModeCheckBox = (AppCompatCheckBox) view.findViewById(R.id.checkBox_routermode);

        // Start on dynamic addressing. The radio listeners update these flags whenever the user or
        // populateWanSettings checks a button.
        l2tpStatic = false;
        pptpStatic = false;

        pptpLayout = (LinearLayout) view.findViewById(R.id.pptp_layout);
        pptpUsername = (EditText) view.findViewById(R.id.editText_pptp_username);
        pptpPassword = (EditText) view.findViewById(R.id.editText_pptp_password);
        pptpGateway = (EditText) view.findViewById(R.id.editText_pptp_gateway);
        pptpRadioGroup = (RadioGroup) view.findViewById(R.id.radiogroup_pptp);
        pptpStaticLayout = (LinearLayout) view.findViewById(R.id.layout_pptp_static);
        pptpIpAddress = (EditText) view.findViewById(R.id.editText_pptp_ipaddress);
        pptpSubnetMask = (EditText) view.findViewById(R.id.editText_pptp_subnetmask);
        pptpDefaultGateway = (EditText) view.findViewById(R.id.editText_pptp_defaultgateway);
        // Keeps pptpStatic and the visibility of the static address block in step with the checked
        // button.
        pptpRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId){
                    case R.id.radiobtn_pptp_dynamic:
                        pptpStatic = false;
                        pptpStaticLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radiobtn_pptp_static:
                        pptpStatic = true;
                        pptpStaticLayout.setVisibility(View.VISIBLE);
                        break;
                    default:break;
                }
            }
        });

        l2tpLayout = (LinearLayout) view.findViewById(R.id.l2tp_layout);
        l2tpUsername = (EditText) view.findViewById(R.id.editText_l2tp_username);
        l2tpPassword = (EditText) view.findViewById(R.id.editText_l2tp_password);
        l2tpGateway = (EditText) view.findViewById(R.id.editText_l2tp_gateway);
        l2tpRadioGroup = (RadioGroup) view.findViewById(R.id.radiogroup_l2tp);
        l2tpStaticLayout = (LinearLayout) view.findViewById(R.id.layout_l2tp_static);
        l2tpIpAddress = (EditText) view.findViewById(R.id.editText_l2tp_ipaddress);
        l2tpSubnetMask = (EditText) view.findViewById(R.id.editText_l2tp_subnetmask);
        l2tpDefaultGateway = (EditText) view.findViewById(R.id.editText_l2tp_defaultgateway);
        // Same behaviour for L2TP, updating l2tpStatic and its static block.
        l2tpRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId){
                    case R.id.radiobtn_l2tp_dynamic:
                        l2tpStatic = false;
                        l2tpStaticLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radiobtn_l2tp_static:
                        l2tpStatic = true;
                        l2tpStaticLayout.setVisibility(View.VISIBLE);
                        break;
                    default:break;
                }
            }
        });

        return view;
    }

    /**
     * Shows the DHCP group until the WAN reply selects the device's actual mode.
     */
    @Override
    public void onViewCreated(View v, Bundle b){
        routingModeSpinner.setSelection(1);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Exactly one group is visible for positions 0 to 4; any other position changes nothing.
        switch (position) {
            case 0:
                staticGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                pppoeGroup.setVisibility(View.VISIBLE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 1:
                staticGroup.setVisibility(View.GONE);
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.VISIBLE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 2:
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                staticGroup.setVisibility(View.VISIBLE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 3:
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                staticGroup.setVisibility(View.GONE);
                pptpLayout.setVisibility(View.VISIBLE);
                l2tpLayout.setVisibility(View.GONE);
                break;
            case 4:
                pppoeGroup.setVisibility(View.GONE);
                dhcpGroup.setVisibility(View.GONE);
                staticGroup.setVisibility(View.GONE);
                pptpLayout.setVisibility(View.GONE);
                l2tpLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Fills the form from device values and selects the matching spinner position. Each
     * setSelection also switches the visible group through onItemSelected, and any other type,
     * DHCP included, selects position 1.
     */
    public void populateWanSettings(MeshHttpConnector.WanSettings meshSettings) {
        wanSettings = meshSettings;
        // A serverAddress of "0" makes the spinner use the older mode list. The positions set
        // below are the same whichever list is used.
        if(meshSettings.serverAddress.equals("0")){
            String[] modes = getResources().getStringArray(R.array.routing_mode_array_old);
            routingModeAdapter = new RoutingModeAdapter(getActivity(), modes);
            routingModeSpinner.setAdapter(routingModeAdapter);
        }
        // The router mode box follows the device value in every mode, but it is only read on save
        // when DHCP is chosen.
        routerModeCheckBox.setChecked(meshSettings.routerMode == 1);
        if (meshSettings.wanType.equals("Static IP")) {
            routingModeSpinner.setSelection(2);
            ipAddress.setText(meshSettings.ipAddress);
            subnetMask.setText(meshSettings.subnetMask);
            defaultGateway.setText(meshSettings.defaultGateway);
            primaryDns.setText(meshSettings.primaryDns);
            secondaryDns.setText(meshSettings.secondaryDns);
        } else if (meshSettings.wanType.equals("PPPoE")) {
            routingModeSpinner.setSelection(0);
            pppoeUsername.setText(meshSettings.username);
            pppoePassword.setText(meshSettings.password);
        } else if (meshSettings.wanType.equals("PPTP")) {
            routingModeSpinner.setSelection(3);
            pptpUsername.setText(meshSettings.username);
            pptpPassword.setText(meshSettings.password);
            pptpGateway.setText(meshSettings.tunnelServer.equals("0") ?
                    meshSettings.serverAddress : meshSettings.tunnelServer);
            // Checking static fires the radio listener, which sets pptpStatic and shows the static
            // block. Any other value leaves the current choice as it is.
            if(meshSettings.tunnelStaticMode.equals("1")){
                pptpRadioGroup.check(R.id.radiobtn_pptp_static);
            }
            pptpIpAddress.setText(meshSettings.tunnelIpAddress.equals("0") ?
                    meshSettings.ipAddress : meshSettings.tunnelIpAddress);
            pptpSubnetMask.setText(meshSettings.tunnelSubnetMask.equals("0") ?
                    meshSettings.subnetMask : meshSettings.tunnelSubnetMask);
            pptpDefaultGateway.setText(meshSettings.tunnelGateway.equals("0") ?
                    meshSettings.defaultGateway : meshSettings.tunnelGateway);
        } else if (meshSettings.wanType.equals("L2TP")) {
            routingModeSpinner.setSelection(4);
            l2tpUsername.setText(meshSettings.username);
            l2tpPassword.setText(meshSettings.password);
            l2tpGateway.setText(meshSettings.tunnelServer.equals("0") ?
                    meshSettings.serverAddress : meshSettings.tunnelServer);
            // Same as PPTP: only "1" switches the L2TP choice to static.
            if(meshSettings.tunnelStaticMode.equals("1")){
                l2tpRadioGroup.check(R.id.radiobtn_l2tp_static);
            }
            l2tpIpAddress.setText(meshSettings.tunnelIpAddress.equals("0") ?
                    meshSettings.ipAddress : meshSettings.tunnelIpAddress);
            l2tpSubnetMask.setText(meshSettings.tunnelSubnetMask.equals("0") ?
                    meshSettings.subnetMask : meshSettings.tunnelSubnetMask);
            l2tpDefaultGateway.setText(meshSettings.tunnelGateway.equals("0") ?
                    meshSettings.defaultGateway : meshSettings.tunnelGateway);
        } else {
            routingModeSpinner.setSelection(1);
        }
    }

    /**
     * Sends the given settings with the stored account and password, and the reply arrives as 100
     * at onSaveResult. Debug builds first show a "pass" toast, and both branches then send the
     * same request.
     */
    public void saveWanSettings(final MeshHttpConnector.WanSettings routerSettings) {
        if(AppConfig.debug){
            Toast.makeText(homeActivity,"pass",Toast.LENGTH_SHORT).show();
        }
        if (!AppConfig.debug) {
            setBusy(true);
            if (!MeshHttpConnector.SetApWanAllSettings(
                AppSettings.getInstance().host,
                AppConfig.port,
                AppSettings.getInstance().account, AppSettings.getInstance().password,
                routerSettings,
                handler, 100) && DEBUG) {
                Log.d("SettingsWanFragment", "Login fail");
            }
        } else {
            setBusy(true);
            if (!MeshHttpConnector.SetApWanAllSettings(
                AppSettings.getInstance().host,
                AppConfig.port,
                AppSettings.getInstance().account, AppSettings.getInstance().password,
                routerSettings,
                handler, 100) && DEBUG) {
                Log.d("SettingsWanFragment", "Login fail");
            }
        }
    }

    /**
     * Kept so that only one error dialog is visible at a time.
     */
    private AlertDialog alertDialog = null;
    private void showErrorDialog(String title, String msg) {
        String okButton = getResources().getString(R.string.btn_ok);
        // While a dialog is showing, a new message is dropped instead of being stacked on top.
        if(alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        alertDialog = new AlertDialog.Builder(homeActivity)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(okButton,
                new DialogInterface.OnClickListener() {
                    // Empty listener, so the button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
            .show();
    }

    /**
     * Disables the spinner and save button and dims them to half opacity while busy, so no second
     * save or mode change can start during a request. The activity's loading indicator follows the
     * same flag.
     */
    private void setBusy(boolean busy){
        homeActivity.showLoading(busy);
        routingModeSpinner.setEnabled(!busy);
        saveButton.setEnabled(!busy);
        float alpha = (busy) ? 0.5f : 1.0f;
        routingModeSpinner.setAlpha(alpha);
        saveButton.setAlpha(alpha);
    }

}
