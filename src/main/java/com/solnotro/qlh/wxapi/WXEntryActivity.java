/*
 * Entry activity for wxapi; all behavior comes unchanged from EntryActivity.
 */
package com.solnotro.qlh.wxapi;

public class WXEntryActivity extends EntryActivity {
}
