/*
 * Builds one list row per firewall rule and refills recycled row views instead of inflating new
 * ones. setRules swaps the whole list and makes the attached list view redraw. getItemId returns
 * the rule's own id, not its position, and describeTime builds the second line from the rule's
 * times and its weekday flags, named through the shared WEEKDAYS array.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * Rows of firewall rules: the rule's name, then its time span and days.
 */
public class RuleListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * May be null; getCount then reports zero, so the list shows no rows.
     */
    private ArrayList<MeshHttpConnector.FirewallRule> rules;

    public RuleListAdapter(Context context, ArrayList<MeshHttpConnector.FirewallRule> rules) {
        this.context = context;
        this.rules = rules;
    }

    public void setRules(ArrayList<MeshHttpConnector.FirewallRule> rules) {
        this.rules = rules;
        // Without this the list view keeps the old count and stale rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rules == null ? 0 : rules.size();
    }

    @Override
    public Object getItem(int position) {
        return rules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rules.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rule, parent, false);
        }
        // A null or empty name shows the no-name placeholder rather than a blank row.
        MeshHttpConnector.FirewallRule rule = rules.get(position);
        ((TextView) convertView.findViewById(R.id.text_rule_name)).setText(
                rule.name == null || rule.name.isEmpty() ? context.getString(R.string.people_no_name) : rule.name);
        ((TextView) convertView.findViewById(R.id.text_rule_time)).setText(describeTime(rule));
        return convertView;
    }

    /**
     * An end of 0:00 means no time is set, as in the rule editor.
     */
    private String describeTime(MeshHttpConnector.FirewallRule rule) {
        // Hours are not padded and minutes always have two digits, so a start of 8:05 and an end
        // of 17:30 fill the time text with "8:05" and "17:30".
        String time = (rule.endHour == 0 && rule.endMinute == 0)
                ? context.getString(R.string.parental_control_rule_no_time)
                : context.getString(R.string.parental_control_rule_time,
                        rule.startHour + ":" + String.format("%02d", rule.startMinute),
                        rule.endHour + ":" + String.format("%02d", rule.endMinute));
        StringBuilder days = new StringBuilder();
        // A null weekdays array yields no days. Index i names WEEKDAYS[i], so flags set at 1 and 3
        // give "Mon,Wed".
        for (int i = 0; rule.weekdays != null && i < rule.weekdays.length; i++) {
            if (rule.weekdays[i]) {
                days.append(days.length() == 0 ? "" : ",").append(MeshHttpConnector.WEEKDAYS[i]);
            }
        }
        // Time and days are joined by two spaces; with no day flagged, the no-days text stands in
        // for the list.
        return time + "  " + (days.length() == 0 ? context.getString(R.string.parental_control_rule_no_days) : days);
    }
}
