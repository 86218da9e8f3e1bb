/*
 * Closes itself as soon as it is created, showing nothing.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.os.Bundle;

public class ZKConnectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
