/*
 * Screen class with no members of its own; all behavior comes from BaseActivity.
 */
package io.ixvabex.shield.activity;

import io.ixvabex.shield.base.BaseActivity;

public class HomeShellActivity extends BaseActivity {
}
