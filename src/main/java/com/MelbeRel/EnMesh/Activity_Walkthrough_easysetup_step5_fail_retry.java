/*
 * Lists the selected nodes whose MACs the sync screen reported as failed, and lets the user retry
 * adding them to the mesh. Tapping Done resets retryTimes and sends the MACs through retryAddNodes
 * with what code 102. The handler passes each reply to handleUpdate. A Boolean TRUE reply opens
 * the sync screen with the current nodes. A MAC-list reply sends another request automatically
 * until retryTimes reaches 3, and after that the names of the failed nodes appear in a toast. The
 * back controls and the back key lead to login or home.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import core.BaseActivity;
import core.AppConfig;
import core.AppSettings;
import com.MelbeRel.EnMesh.adapter.DeviceListAdapter;
import com.senao.util.Logger;
import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Iterator;

public class Activity_Walkthrough_easysetup_step5_fail_retry extends BaseActivity {
    private static final boolean DEBUG = AppConfig.DEBUG;

    private ListView deviceList;

    private DeviceListAdapter adapter;

    /**
     * This activity itself, used as the Context for intents, toasts and the adapter.
     */
    private Activity_Walkthrough_easysetup_step5_fail_retry context = null;

    private RelativeLayout backLayout;

    private Button backButton;

    private TextView doneText;

    private MeshHttpConnector connector = null;

    /**
     * Nodes from "selectedList" whose MAC appears in "failmaclist", kept in the order of the
     * failed list; this list is handed to the adapter.
     */
    private ArrayList<MeshHttpConnector.MeshNode> selectedNodes = new ArrayList<>();

    Boolean loggedIn = false;

    private int pendingCount = 0;

    private String lastResult= "0";

    /**
     * Number of add requests sent since the last Done tap. retryAddNodes raises it before each
     * send, and handleFailedMacs compares it with 3.
     */
    public int retryTimes = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The feature request must come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity__walkthrough_easysetup_step5_fail_retry);
        this.context = this;
        Bundle extras = this.context.getIntent().getExtras();
        // Both extras must be present. The sync screen supplies them by copying its own extras and
        // adding "failmaclist".
        ArrayList<String> failMacs = extras.getStringArrayList("failmaclist");
        ArrayList<MeshHttpConnector.MeshNode> nodes = (ArrayList<MeshHttpConnector.MeshNode>) extras.getSerializable("selectedList");
        Iterator<String> macIterator = failMacs.iterator();

        // Keep only the selected nodes whose MAC is in the failed list
        while (macIterator.hasNext()) {
            String mac = macIterator.next();
            Iterator<MeshHttpConnector.MeshNode> nodeIterator = nodes.iterator();

            // Each failed MAC is compared with every node, so a MAC listed twice adds its node
            // twice, and a MAC with no matching node adds nothing.
            while (nodeIterator.hasNext()) {
                MeshHttpConnector.MeshNode node = nodeIterator.next();
                if (node.mac.equals(mac)) {
                    this.selectedNodes.add(node);
                }
            }
        }

        this.loggedIn = AppSettings.isLoggedIn();
        this.deviceList = (ListView) this.findViewById(R.id.list_devices);
        // The adapter is built from selectedNodes, and later steps read the nodes back through
        // adapter.getNodes() rather than through this field.
        this.adapter = new DeviceListAdapter(this.context, this.deviceList, this.selectedNodes);
        this.deviceList.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        this.backLayout = (RelativeLayout) this.findViewById(R.id.relative_btn_back);
        this.backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Activity_Walkthrough_easysetup_step5_fail_retry.this.navigateHome();
                Activity_Walkthrough_easysetup_step5_fail_retry.this.finish();
            }
        });
        this.backButton = (Button) this.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Activity_Walkthrough_easysetup_step5_fail_retry.this.navigateHome();
                Activity_Walkthrough_easysetup_step5_fail_retry.this.finish();
            }
        });
        this.doneText = (TextView) this.findViewById(R.id.btn_done);
        this.doneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Sends the MACs of the nodes the adapter currently holds.
                ArrayList<MeshHttpConnector.MeshNode> nodes = Activity_Walkthrough_easysetup_step5_fail_retry.this.adapter.getNodes();
                ArrayList<String> macs = new ArrayList<>();

                for (int index = 0; index < nodes.size(); ++index) {
                    macs.add(nodes.get(index).mac);
                }


                // Resetting here gives each Done tap its own budget. retryAddNodes raises the
                // count to 1 for this request, and handleFailedMacs retries automatically at 1 and
                // 2, so one tap sends at most three requests.
                Activity_Walkthrough_easysetup_step5_fail_retry.this.retryTimes = 0;
                Activity_Walkthrough_easysetup_step5_fail_retry.this.retryAddNodes(macs);
            }
        });
    }

    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and navigateHome then opens login or home in
        // its place.
        super.onBackPressed();
        this.navigateHome();
        this.finish();
    }

    public void navigateHome() {
        Intent intent;
        // With no login, NEW_TASK|CLEAR_TASK starts login in a fresh task. Otherwise CLEAR_TOP
        // brings back an existing HomeActivity and drops the screens above it.
        if (!AppSettings.isLoggedIn()) {
            intent = new Intent(this.context, Activity_Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this.context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        this.startActivity(intent);
        this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        this.finish();
    }

    private void handleUpdate(int what, Object obj) {
        switch (what) {
            // 102 is the what code that retryAddNodes passes to the connector.
            case 102:
                // A Boolean is the overall success flag. Anything else, null included, is handled
                // as the comma-separated list of MACs that still failed.
                if (obj != null && obj instanceof Boolean) {
                    this.handleAddResult((Boolean) obj);
                } else {
                    this.handleFailedMacs((String) obj);
                }
                break;
            default:
                Logger.d("Activity_Walkthrough_easysetup_step5_fail_retry", "unknown update message: " + what + "!");
        }

    }

    private void handleAddResult(Boolean success) {
        // Only TRUE moves on. FALSE or null shows a toast in debug builds only and leaves the user
        // on this screen to tap Done again.
        if (success != null && success) {
            ArrayList<MeshHttpConnector.MeshNode> nodes = this.adapter.getNodes();
            // The sync screen reads "selectedList" and sends the add request for those nodes
            // itself.
            Intent intent = new Intent(this.context, Activity_Walkthrough_easysetup_sync.class);
            Bundle extras = new Bundle();
            extras.putSerializable("selectedList", nodes);
            intent.putExtras(extras);
            this.startActivity(intent);
        } else {
            if (DEBUG) {
                Toast.makeText(this.context, "addeshnodes api failed", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void handleFailedMacs(String failedMacs) {
        String failedNames = "";
        // With retryTimes at 3 the budget is spent, so the failed MACs are matched to node names
        // and reported instead of retried.
        if (this.retryTimes >= 3) {
            ArrayList<MeshHttpConnector.MeshNode> nodes = this.adapter.getNodes();
            // A null result (the last request got no answer) names no MAC.
            String[] failedList = failedMacs == null ? new String[0] : failedMacs.split(",");
            ArrayList<String> failedMacList = new ArrayList<>();
            int index = 0;

            // Example: failedMacs "AA,BB" with only node BB, named Hall, in the adapter gives
            // failedNames "Hall\n".
            while (index < failedList.length) {
                for (int nodeIndex = 0; nodeIndex < nodes.size(); ++nodeIndex) {
                    if (failedList[index].equals(nodes.get(nodeIndex).mac)) {
                        failedNames = failedNames + nodes.get(nodeIndex).name + "\n";
                    }
                }

                ++index;
            }

            Toast.makeText(this.context, this.getString(R.string.easysetup_fail_label) + "\n" + failedNames, Toast.LENGTH_SHORT).show();
            if (DEBUG) {
                Toast.makeText(this.context, "addeshnodes api failed", Toast.LENGTH_SHORT).show();
            }
        } else
        {
            // The retry resends every node in the adapter, not just the MACs named in failedMacs.
            ArrayList<MeshHttpConnector.MeshNode> nodes = this.adapter.getNodes();
            ArrayList<String> macList = new ArrayList<>();
            for (int index = 0; index < nodes.size(); ++index) {
                macList.add(nodes.get(index).mac);
            }
            this.retryAddNodes(macList);
        }
    }

    public void retryAddNodes(ArrayList<String> macs) {
        // The count rises before the send, so a request that could not be sent still uses up one
        // of the three tries.
        ++this.retryTimes;
        Log.e("retry times", this.retryTimes + "");
        // Replies come back on handler with what 102; the returned boolean only tells whether the
        // request was sent.
        boolean sent = MeshHttpConnector.EzSetupAddMeshNotes(AppSettings.getLoginInfo().host, AppConfig.port, AppSettings.getLoginInfo().account, AppSettings.getLoginInfo().password, macs, this.handler, 102);
        if (!sent && DEBUG) {
            Toast.makeText(this.context, "addeshnodes api failed", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The Handler is built while the activity is constructed and gets no Looper argument, so it
     * delivers on the main thread, and handleUpdate can touch views directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            Activity_Walkthrough_easysetup_step5_fail_retry.this.handleUpdate(message.what, message.obj);
            super.handleMessage(message);
        }
    };
}
