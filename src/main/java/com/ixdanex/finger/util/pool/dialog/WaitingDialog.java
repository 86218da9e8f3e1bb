/*
 * Keeps one dialog on screen for any number of overlapping waits. Each showDialog call adds a
 * ShowingHolder to a shared set and shows the dialog. Dismissing a holder removes it, and the
 * dialog closes only once the set is empty. The back key drops just the cancelable holders and
 * closes the dialog only when no other holder remains.
 */
package com.ixdanex.finger.util.pool.dialog;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class WaitingDialog extends Dialog {

    /**
     * Holders use identity equality, so each showDialog call counts as its own entry, even with
     * the same cancelable value.
     */
    private Set<ShowingHolder> mHolders = new HashSet<>( );

    public WaitingDialog(Context context)
    {
        super( context );
    }

    public WaitingDialog(Context context, int theme)
    {
        super( context, theme );
    }

    protected WaitingDialog(
            Context context,
            boolean cancelable,
            OnCancelListener cancelListener)
    {
        super( context, cancelable, cancelListener );
    }

    @Override
    public void onBackPressed( )
    {
        // Example: with one cancelable and one non-cancelable holder, back removes the first, one
        // still remains, and the dialog stays open.
        List<ShowingHolder> removeList = new ArrayList<>( );
        for (ShowingHolder holder : mHolders)
        {
            if (holder.mIsCancelable)
            {
                removeList.add( holder );
            }
        }
        mHolders.removeAll( removeList );

        if (mHolders.size( ) == 0)
        {
            super.onBackPressed( );
        }
    }

    protected void dismiss(ShowingHolder holder)
    {
        mHolders.remove( holder );

        if (mHolders.size( ) == 0)
        {
            super.dismiss( );
        }
    }

    public static class ShowingHolder
    {
        public final boolean mIsCancelable;
        private final WaitingDialog mDialog;

        public ShowingHolder(WaitingDialog dialog, boolean isCancelable)
        {
            this.mDialog = dialog;
            this.mIsCancelable = isCancelable;
        }

        public void dismiss( )
        {
            mDialog.dismiss( this );
        }
    }

    public ShowingHolder showDialog(boolean isCancelable)
    {
        ShowingHolder holder = new ShowingHolder( this, isCancelable );

        mHolders.add( holder );
        show( );
        return holder;
    }
}
