/*
 * A concrete waiting dialog that uses the waiting_dlg theme, shows the dlg_waiting layout when
 * created and centers its window on screen.
 */
package com.ixdanex.finger.util.pool.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ixdanex.finger.R;

public class WaitingDialogImpl extends WaitingDialog {
    public WaitingDialogImpl(Context context)
    {
        super( context, R.style.waiting_dlg );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.dlg_waiting );
        // The changed params take effect through setAttributes.
        WindowManager.LayoutParams layoutParams = getWindow( ).getAttributes( );
        layoutParams.gravity = Gravity.CENTER;
        getWindow( ).setAttributes( layoutParams );
    }
}
