package com.MelbeRel.EnMesh.adapter;

/**
 * Holds the callback a rule list's host implements.
 */
public class RuleGroupAdapter {

    public interface Callback {
        int getPage();

        void openRuleEditor(int ruleId);

        void showDeleteDialog(int ruleId, String ruleName);
    }
}
