/*
 * Either skips the system prompt or forwards its answer, and in both cases reports to
 * ShadowsocksApp.instance and then finishes.
 */
package com.github.shadowsocks.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

// Translucent activity that asks Android for VPN consent and reports the answer to ShadowsocksApp.
public class VpnRequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            // Consent is already held, so onActivityResult is called directly with RESULT_OK and
            // the same report-and-finish path runs.
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out, reports false.
        // requestCode is not checked.
        ShadowsocksApp.instance.onPermissionResult(resultCode == RESULT_OK);
        finish();
    }
}
