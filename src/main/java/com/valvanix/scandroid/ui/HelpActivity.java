/*
 * Shows the help screen by inflating the activity_help layout and reports its class name as the
 * tag that BaseV4Activity asks for.
 */
package com.valvanix.scandroid.ui;

import android.os.Bundle;

import com.valvanix.dac_core.ui_v4.BaseV4Activity;
import com.valvanix.scandroid.pro.R;

public class HelpActivity extends BaseV4Activity {
    private static final String TAG = HelpActivity.class.getName();

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
