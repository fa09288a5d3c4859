/*
 * Tests the WAN settings page placed into flContent of a logged-in home screen. Setup waits until
 * the router has received GetApWanAllSettings and the save button is enabled, which marks the form
 * as loaded. What the tests send ties spinner positions to modes: 0 is PPPoE, 2 the static address
 * form, 3 PPTP and 4 L2TP. Saves are checked through the router's recorded request bodies and a
 * logout. Refusals are checked through the latest dialog and the absence of SetApWanAllSettings,
 * and the WanUtils validators are also called directly.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import common.WanUtils;
import core.AppSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WanSettingsTest extends LoggedInCase {

    private SettingsWanFragment page;

    @Before
    public void openPage() throws Exception {
        page = new SettingsWanFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, page).commit();
        // The requests are matched as text, so any recorded request whose name contains this
        // string counts.
        TestSupport.waitFor(() -> router.requests.toString().contains("GetApWanAllSettings")
                && page.saveButton.isEnabled());
    }

    private void type(int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks save and returns the latest dialog's message; it is only used where validation
     * refuses the input, so no request is waited for.
     */
    private String saveAndReadError() {
        page.saveButton.performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pppoeSaveReachesRouterThenLogsOutAndCountsDown() throws Exception {
        Spinner modes = page.getView().findViewById(R.id.spinner_routing_mode);
        // Five routing modes are offered, and the page opens on position 0 with the PPPoE username
        // filled from the router's reply.
        assertEquals(5, modes.getCount());
        assertEquals(0, modes.getSelectedItemPosition());
        assertEquals("user@isp.example", text(R.id.edit_pppoe_username));

        type(R.id.edit_pppoe_username, "home@isp.example");
        type(R.id.edit_pppoe_password, "pw-42");
        page.saveButton.performClick();
        // The save is treated as finished once a fragment tagged
        // FirmwareUpdateNotifyDialogFragment exists; only then are the sent body and the logout
        // checked.
        TestSupport.waitFor(() -> home.getSupportFragmentManager()
                .findFragmentByTag("FirmwareUpdateNotifyDialogFragment") != null);

        JSONObject sent = router.lastBody("SetApWanAllSettings");
        assertEquals("PPPoE", sent.getString("WanType"));
        assertEquals("home@isp.example", sent.getString("Username"));
        assertEquals("pw-42", sent.getString("Password"));
        // Saving also logs the session out, so the app is no longer logged in afterwards.
        assertNotNull(router.lastBody("Logout"));
        assertFalse(AppSettings.isLoggedIn());
    }

    @Test
    public void staticL2tpSaveReadsBackAfterNextLogin() throws Exception {
        ((Spinner) page.getView().findViewById(R.id.spinner_routing_mode)).setSelection(4);
        type(R.id.editText_l2tp_username, "vpn");
        type(R.id.editText_l2tp_password, "vpn-pw");
        type(R.id.editText_l2tp_gateway, "vpn.example.net");
        ((RadioGroup) page.getView().findViewById(R.id.radiogroup_l2tp)).check(R.id.radiobtn_l2tp_static);
        type(R.id.editText_l2tp_ipaddress, "100.90.1.20");
        type(R.id.editText_l2tp_subnetmask, "255.255.255.0");
        type(R.id.editText_l2tp_defaultgateway, "100.90.1.1");
        page.saveButton.performClick();
        // The Logout request marks the end of the save.
        TestSupport.waitFor(() -> router.requests.toString().contains("Logout"));

        // A new login and page load read the settings back from the router, showing they were
        // stored there and not only kept in the form.
        home = TestSupport.home();
        openPage();
        assertEquals(4, ((Spinner) page.getView().findViewById(R.id.spinner_routing_mode)).getSelectedItemPosition());
        assertEquals("vpn.example.net", text(R.id.editText_l2tp_gateway));
        assertEquals("100.90.1.20", text(R.id.editText_l2tp_ipaddress));
        assertEquals("255.255.255.0", text(R.id.editText_l2tp_subnetmask));
        assertEquals("100.90.1.1", text(R.id.editText_l2tp_defaultgateway));
    }

    @Test
    public void failedSaveFreesFormAndTunnelSavesWhenRouterReportsError() throws Exception {
        // The router will answer the next load with an unrecognised WanType; openPage runs again
        // to load it, and a PPTP save from that state still goes through.
        router.reply("GetApWanAllSettings").put("WanType", "ERROR");
        openPage();
        ((Spinner) page.getView().findViewById(R.id.spinner_routing_mode)).setSelection(3);
        type(R.id.editText_pptp_username, "vpn");
        type(R.id.editText_pptp_password, "vpn-pw");
        type(R.id.editText_pptp_gateway, "vpn.example.net");
        page.saveButton.performClick();
        TestSupport.waitFor(() -> router.requests.toString().contains("Logout"));
        assertEquals("PPTP", router.lastBody("SetApWanAllSettings").getString("WanType"));

        home = TestSupport.home();
        openPage();
        // With the router stopped the save fails; the button is disabled while the request is
        // pending and must be enabled again once the failure arrives.
        router.stop();
        page.saveButton.performClick();
        assertFalse(page.saveButton.isEnabled());
        TestSupport.waitFor(() -> page.saveButton.isEnabled());
    }

    @Test
    public void leavingBeforeTheSaveReplyDropsIt() throws Exception {
        page.saveButton.performClick();
        // commitNow takes the page away before the save reply arrives; the two drains let the
        // pending replies be delivered before busy is checked.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, SettingsFragment.newInstance()).commitNow();
        TestSupport.drainConnector();
        TestSupport.drainConnector();
        assertFalse(home.busy);
    }

    @Test
    public void staticAddressInsideLanIsRefusedAndNothingSent() throws Exception {
        ((Spinner) page.getView().findViewById(R.id.spinner_routing_mode)).setSelection(2);
        // The mode change updates the groups' visibility asynchronously, so this waits until the
        // static group is shown and the PPPoE group is hidden.
        TestSupport.waitFor(() -> page.getView().findViewById(R.id.rl_static_group).isShown()
                && !page.getView().findViewById(R.id.rl_pppoe_group).isShown());
        type(R.id.edit_ip_address, "192.168.0.50");
        type(R.id.edit_subnetmask, "255.255.255.0");
        type(R.id.edit_default_gateway, "192.168.0.254");
        type(R.id.edit_primary_dns, "9.9.9.9");
        assertEquals(home.getString(R.string.wan_error_lan_conflict), saveAndReadError());
        assertNull(router.lastBody("SetApWanAllSettings"));
    }

    @Test
    public void tunnelServerEqualToWanAddressIsRefused() throws Exception {
        ((Spinner) page.getView().findViewById(R.id.spinner_routing_mode)).setSelection(3);
        type(R.id.editText_pptp_username, "vpn");
        type(R.id.editText_pptp_password, "vpn-pw");
        // This server address is refused with the gateway error before any save request is sent.
        type(R.id.editText_pptp_gateway, "203.0.113.236");
        assertEquals(home.getString(R.string.error_gateway_invalid), saveAndReadError());
        assertNull(router.lastBody("SetApWanAllSettings"));
    }

    @Test
    public void validatorsCheckMaskGatewayDnsAndCredentials() {
        Activity a = home;
        String lan = "192.168.0.1", lanMask = "255.255.255.0";
        // A valid static setup returns the string pass; an empty second DNS is accepted.
        assertEquals("pass", WanUtils.validateStaticIp(a, "10.0.0.2", "255.255.255.0", "10.0.0.1", "9.9.9.9", "", lan, lanMask));
        assertEquals(a.getString(R.string.wan_error_mask_invalid),
                WanUtils.validateStaticIp(a, "10.0.0.2", "255.0.255.0", "10.0.0.1", "9.9.9.9", "", lan, lanMask));
        assertEquals(a.getString(R.string.wan_error_gateway_subnet),
                WanUtils.validateStaticIp(a, "10.0.0.2", "255.255.255.0", "10.0.1.1", "9.9.9.9", "", lan, lanMask));
        // 9.9.9 has only three parts, so the second DNS is refused.
        assertEquals(a.getString(R.string.wan_error_dns2_invalid),
                WanUtils.validateStaticIp(a, "10.0.0.2", "255.255.255.0", "10.0.0.1", "9.9.9.9", "9.9.9", lan, lanMask));
        // An empty PPPoE password gets its own message.
        assertEquals(a.getString(R.string.wan_error_password_empty), WanUtils.validatePppoe(a, "user", ""));
        assertEquals("fail", WanUtils.checkTunnelStaticAddress(a, "10.0.0.2", "10.0.0.9", lan, lanMask, "10.0.0.9")[0]);
    }
}
