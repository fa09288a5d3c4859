package com.MelbeRel.EnMesh;

import core.BaseActivity;

/**
 * Navigation target of the setup flows. Its screen is not part of this code.
 */
public class Activity_Walkthrough_step_11_finalcheck extends BaseActivity {
}
