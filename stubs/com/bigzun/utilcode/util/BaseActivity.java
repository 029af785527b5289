// Stand-in for com.bigzun.utilcode.util.BaseActivity (the maker's utility library, not served by any
// registry): the base activity of the SDK screens. Written from its callers: an AppCompatActivity.
package com.bigzun.utilcode.util;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
