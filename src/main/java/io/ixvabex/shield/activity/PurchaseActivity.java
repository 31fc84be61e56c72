/*
 * Screen class that declares nothing itself; everything it does comes from BaseActivity.
 */
package io.ixvabex.shield.activity;

import io.ixvabex.shield.base.BaseActivity;

public class PurchaseActivity extends BaseActivity {
}
