/*
 * Lists the parental-control firewall rules from the mesh device and lets the user open, add or
 * delete them. requestRules empties the list and asks MeshHttpConnector for the people info using
 * the stored login, and the reply reaches onRulesLoaded through the handler with code 100.
 * deleteRule sends a delete whose reply, code 101, reaches onDeleteResult, which reloads the list.
 * Editing and adding both put a RuleInfoFragment on flContent under the "Parental_Control" back
 * stack name and turn off this fragment's options menu. Rules are reloaded on every resume and on
 * every swipe-refresh.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.MelbeRel.EnMesh.adapter.RuleListAdapter;
import com.senao.util.Logger;
import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class ParentalControlRuleListFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, com.MelbeRel.EnMesh.adapter.RuleGroupAdapter.Callback,StatusHolder {
    private static ParentalControlRuleListFragment instance;
    public static ArrayList<String> ruleNames =new ArrayList<String>();
    public static ArrayList<Integer> ruleIds =new ArrayList<Integer>();
    private static final boolean debug = core.AppConfig.DEBUG;

    private SwipeRefreshLayout swipeRefresh;

    private HomeActivity homeActivity;

    private int page = 0;
    private boolean loading = false;
    /**
     * Becomes true on the first reply, whether or not it succeeded. From then on, onViewCreated no
     * longer starts the spinner by itself.
     */
    private boolean loaded = false;

    private TextView groupNameText;
    private Button addRuleButton;
    private ListView rulesList;

    private RuleListAdapter ruleAdapter;

    /**
     * Replaced by the reply's list on each successful load, so the row listeners read this field
     * at tap time and index the latest list.
     */
    ArrayList<MeshHttpConnector.FirewallRule> rules =new ArrayList<MeshHttpConnector.FirewallRule>();

    ArrayList<Boolean> checkedStates =new ArrayList<Boolean>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ParentalControlRuleListFragment.this.dispatchMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };


    /**
     * Codes 100 and 101 match the ones passed in requestRules and deleteRule. A payload of the
     * wrong type is passed on as null: onRulesLoaded treats null as no data, and onDeleteResult
     * ignores its argument.
     */
    private void dispatchMessage(int what, Object object) {
        switch (what) {
            case 100:
                if (object != null && object instanceof MeshHttpConnector.SimplePeopleInfo) {
                    onRulesLoaded((MeshHttpConnector.SimplePeopleInfo) object);
                } else {
                    onRulesLoaded(null);
                }
                break;
            case 101:
                if (object != null && object instanceof Boolean) {
                    onDeleteResult((Boolean) object);
                } else {
                    onDeleteResult(null);
                }
                break;
            default:
                Logger.warn("Parental_Control", "unknown update message: " + what + "!");
                break;
        }
    }

    private void onRulesLoaded(MeshHttpConnector.SimplePeopleInfo simpleInfo) {

        // The list and add button are shown and both progress indicators are stopped before the
        // null check. A failed load therefore still ends the spinner and leaves an empty list with
        // the add button visible.
        rulesList.setVisibility(View.VISIBLE);
        addRuleButton.setVisibility(View.VISIBLE);

        if (!loaded) {
            loaded = true;
        }
        homeActivity.showRefreshProgress(false, false);
        swipeRefresh.setRefreshing(false);

        if (simpleInfo == null) {
            return;
        }

        if (debug) {
            Logger.debug("Parental_Control", "get " + "simple people info: " + simpleInfo.people.size());
        }

        // The previous list is emptied, and the field then points at the reply's own list, which
        // the adapter is given below.
        rules.clear();
        rules = simpleInfo.rules;

        int ruleSize = simpleInfo.rules.size();

        // The add button is offered only below 16 rules: 15 rules show it, and 16 or more hide it.
        addRuleButton.setVisibility((ruleSize < 16) ? View.VISIBLE : View.GONE);

        ruleAdapter.setRules(rules);

        // Each successful load installs a fresh scroll listener, replacing the one from the
        // previous load.
        rulesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the top
                int top = (absListView == null || absListView.getChildCount() == 0) ?
                        0 : rulesList.getChildAt(0).getTop();
                // A first visible row other than row 0, or row 0 pulled above the top edge (a
                // negative top), means the list is scrolled, so the swipe gesture goes to the list.
                swipeRefresh.setEnabled(firstVisibleItem == 0 && top >= 0);
            }
        });
    }

    private void onDeleteResult(Boolean result) {
        // The result is not inspected. On success or failure, the progress is hidden and the list
        // is reloaded from the device.
        homeActivity.showProgress(false);

        requestRules();
    }

    public static ParentalControlRuleListFragment newInstance() {
        return new ParentalControlRuleListFragment();
    }

    /**
     * Drops queued replies with codes 100 and 101 and stops the connector's requests that target
     * this handler.
     */
    private void cancelRequests() {
        handler.removeMessages(100);
        handler.removeMessages(101);

        MeshHttpConnector.stopRequests(handler);
    }

    @Override
    public void onDestroy() {
        // A newer fragment may have replaced the static reference, which is then left to it. This
        // fragment's own requests are always cancelled.
        if (instance == this) {
            instance = null;
        }
        cancelRequests();
        super.onDestroy();
        if (debug) Logger.debug("Parental_Control", "destroying done.");
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        homeActivity.setToolbarTitle(R.string.parental_control_creategroup_rulelist_title);
        // Runs on every resume, which also covers the first display.
        requestRules();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = (HomeActivity) getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_parentalcontrol_rule_list, container, false);

        rulesList = (ListView) view.findViewById(R.id.list_rules);
        groupNameText = (TextView) view.findViewById(R.id.TextView_Groupname);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout);

        swipeRefresh.setColorSchemeResources(R.color.basic_blue);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setEnabled(true);

        ruleAdapter = new RuleListAdapter(getActivity(), rules);
        rulesList.setAdapter(ruleAdapter);

        rulesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
               // The field is read at tap time, so position indexes the list from the latest load.
               openRuleEditor(rules.get(position).id);
            }
        });

        rulesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                showDeleteConfirm(getResources().getString(R.string.error_alert_title),rules.get(position));
                return true;
            }
        });

        addRuleButton = (Button) view.findViewById(R.id.btn_addnewrule);

        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding rather than replacing keeps this fragment in the container under the
                // editor. It passes 0 where openRuleEditor passes an existing rule's id. The
                // options menu is switched off so this fragment's items are not offered while the
                // editor is shown.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out).add(
                        R.id.flContent, RuleInfoFragment.newInstance(0))
                        .addToBackStack("Parental_Control").commit();
                setHasOptionsMenu(false);
            }
        });

        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (debug) Logger.debug("Parental_Control", "options item: " + itemId);

        switch (itemId) {
            case R.id.action_edit:
                // Same transaction as the add button, including the id 0.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, RuleInfoFragment.newInstance( 0))
                        .addToBackStack("Parental_Control")
                        .commit();
                setHasOptionsMenu(false);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Posting defers the call until the view is attached. The spinner is then shown only if no
        // reply has arrived yet.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onRefresh() {
        // A refresh is sent only when no load is flagged and page is 0. Otherwise, the spinner
        // that the gesture started is stopped at once.
        if (!loading && page == 0) {
            if (!requestRules()) {
                // requestRules returns false when the request could not be sent, and the gesture's
                // spinner must then be stopped here.
                swipeRefresh.setRefreshing(false);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }


    private boolean requestRules() {

        // Clearing first makes the list appear empty during the load. INVISIBLE keeps the button's
        // space in the layout while it is hidden.
        rules.clear();
        ruleAdapter.setRules(rules);

        addRuleButton.setVisibility(View.INVISIBLE);

        if (debug) Logger.debug("Parental_Control", "refresh all now...");
        // On success, the reply arrives with code 100. On failure, no progress is shown and false
        // is returned, leaving the caller to stop any spinner.
        if (!MeshHttpConnector.GetMeshSimplePeopleInfo(core.AppSettings.getLoginInfo().host,
                core.AppConfig.port, core.AppSettings.getLoginInfo().account,
                core.AppSettings.getLoginInfo().password, handler,
                100)) {
            if (debug) Log.d("Parental_Control", "Login fail");
        } else {
            homeActivity.showRefreshProgress(true, false);
            // The spinner may already be running from a swipe gesture, so it is started only when
            // it is not.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
            return true;
        }
        return false;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public int getStatus() {
        return getPage();
    }

    /**
     * Called from row taps and through the RuleGroupAdapter callback. It opens the rule's editor
     * under the same back stack name as the add button.
     */
    @Override
    public void openRuleEditor(int ruleId)
    {
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, RuleInfoFragment.newInstance(ruleId))
                .addToBackStack("Parental_Control")
                .commit();
        setHasOptionsMenu(false);
    }

    @Override
    public void showDeleteDialog(int ruleId, String ruleName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        builder.setTitle(getResources().getString(R.string.menu_delete));
        builder.setMessage(getResources().getString(R.string.parental_control_delete_rule));
        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel
            }
        });
        builder.show();
    }

    private void deleteRule(int ruleId) {
        // This progress is hidden in onDeleteResult when the delete result arrives, or here when
        // the request can't be sent.
        homeActivity.showProgress(true);
        if (!MeshHttpConnector.DeleteMeshFirewallRule(core.AppSettings.getLoginInfo().host,
                core.AppConfig.port, core.AppSettings.getLoginInfo().account,
                core.AppSettings.getLoginInfo().password, ruleId, handler,
                101)) {
            if (debug) Log.d("error", "Login fail");
            homeActivity.showProgress(false);
        }

    }

    /**
     * The rule object is captured when the dialog is built, so OK deletes that rule even if a
     * reload replaces the list while the dialog is open.
     */
    private void showDeleteConfirm(String title,final MeshHttpConnector.FirewallRule rule) {
        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        builder.setTitle(title);
        // The rule's name fills the format placeholder of the delete message.
        builder.setMessage(String.format(getResources().getString(R.string.parental_control_delete_message), rule.name));
        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRule(rule.id);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel
            }
        });
        builder.show();
    }

    @Override
    public boolean isReady() {
        return true;
    }


}
