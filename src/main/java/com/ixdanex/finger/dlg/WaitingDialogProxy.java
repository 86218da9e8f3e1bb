/*
 * Shares one lazily created waiting dialog among registered funcs, using holder objects to count
 * open showings. A func calls register to record whether back may drop its showing; show then
 * creates or reuses the dialog on the UI thread and returns a holder. Closing the holder removes
 * it, and the dialog dismisses when no holders remain. A func that is not registered gets a holder
 * without a dialog, whose close does nothing. The map is guarded by __lock__, while the holder
 * list is only touched inside UI funcs.
 */
package com.ixdanex.finger.dlg;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ixdanex.finger.R;
import com.ixdanex.finger.util.event.Func;
import com.ixdanex.finger.util.event.Func0;
import com.ixdanex.finger.util.event.FuncTool;
import com.ixdanex.finger.util.event.Sync;
import com.ixdanex.finger.util.event.SyncType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WaitingDialogProxy {
    private Context mContext;
    /**
     * Keys are the registered funcs, and values say whether their showings may be dropped by back.
     * Whether a key is present decides if show displays anything.
     */
    private Map<Func, Boolean> mCancelableMap = new HashMap<>();
    private Object __lock__ = new Object();
    /**
     * Created on the first show and reused for every later one, including after it has been
     * dismissed.
     */
    private WaitingDialog mWaitingDialog;

    private WaitingDialogProxy(Context context) {
        mContext = context;
    }

    public static WaitingDialogProxy create(Context context) {
        return new WaitingDialogProxy(context);
    }

    public void register(Func func, boolean cancelable) {
        synchronized (__lock__) {
            mCancelableMap.put(func, cancelable);
        }
    }

    public void unregister(Func func) {
        synchronized (__lock__) {
            mCancelableMap.remove(func);
            // Dismisses once the last registered func leaves, even if holders are still open.
            if (mCancelableMap.size() == 0 && mWaitingDialog != null) {
                mWaitingDialog.dismiss();
            }
        }
    }

    /**
     * Dismisses the dialog and forgets every registration, so later show calls return empty
     * holders until funcs register again.
     */
    public void destroy() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
        mCancelableMap.clear();
    }

    public ShowingHolder show(Func func) {
        synchronized (__lock__) {
            if (mCancelableMap.containsKey(func)) {
                // Copied into a final local so the UI func can use the value fixed while the lock
                // is held.
                final boolean cancelable = mCancelableMap.get(func);
                final AtomicReference<ShowingHolder> atomicReference = new AtomicReference<>();
                // Create and show the dialog on the UI thread and wait for the holder
                FuncTool.waitUi(new Func0() {
                    @Override
                    @Sync(SyncType.UI)
                    public void func() {
                        if (mWaitingDialog == null) {
                            mWaitingDialog = new WaitingDialog(mContext);
                        }
                        ShowingHolder holder = new ShowingHolder(mWaitingDialog, cancelable);
                        mWaitingDialog.show(holder);
                        atomicReference.set(holder);
                    }
                });
                // Returns the holder that the UI func stored in atomicReference, read after waitUi
                // returns.
                return atomicReference.get();
            } else {
                // An unregistered func gets a holder with no dialog, so its close is a no-op.
                return new ShowingHolder(null, true);
            }
        }
    }

    /**
     * One open showing; the dialog stays up while any holder remains in its list.
     */
    public static class ShowingHolder {
        private WaitingDialog mDialog;
        private boolean mCancelable = false;

        public ShowingHolder(WaitingDialog dialog, boolean cancelable) {
            this.mCancelable = cancelable;
            this.mDialog = dialog;
        }

        boolean isCancelable() {
            return mCancelable;
        }

        public void close() {
            if (mDialog != null) {
                mDialog.close(this);
            }
        }
    }

    private static class WaitingDialog extends android.app.Dialog {

        /**
         * Open holders; added in show and removed in close or on back, each inside a UI func.
         */
        private List<ShowingHolder> mHolders = new ArrayList<ShowingHolder>();

        public WaitingDialog(Context context) {
            super(context, R.style.waiting_dlg);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dlg_waiting);
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.gravity = Gravity.CENTER;
            getWindow().setAttributes(attr);
        }

        // Drops the cancelable holders; the dialog only closes when none are left
        @Override
        public void onBackPressed() {
            // For example, with one cancelable and one non-cancelable holder, back keeps only the
            // second, and the dialog stays open.
            List<ShowingHolder> holdings = new ArrayList<>();
            for (ShowingHolder holder : mHolders) {
                if (!holder.isCancelable()) {
                    holdings.add(holder);
                }
            }
            mHolders = holdings;
            if (mHolders.size() == 0) {
                super.onBackPressed();
            }
        }

        public void close(final ShowingHolder holder) {
            FuncTool.waitUi(new Func0() {
                @Override
                @Sync(SyncType.UI)
                public void func() {
                    // Removing a holder that is not in the list does nothing, so closing twice or
                    // closing after back dropped the holder is harmless.
                    mHolders.remove(holder);
                    if (mHolders.size() == 0) {
                        dismiss();
                    }
                }
            });
        }

        public void show(final ShowingHolder holder) {
            FuncTool.waitUi(new Func0() {
                @Override
                @Sync(SyncType.UI)
                public void func() {
                    mHolders.add(holder);
                    // The holder is added before showing is attempted, so if show fails it is only
                    // logged, and a later close still removes that holder.
                    try {
                        if (!isShowing()) {
                            WaitingDialog.this.show();
                        }
                    } catch (Exception e) {
                        RestfulUtil.logger.e(e, "show dialog error");
                    }
                }
            });
        }
    }
}
