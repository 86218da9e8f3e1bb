/*
 * A clickable layout that opens a selector dialog listing a comma-separated set of items and
 * writes the chosen item into a child TextView. The items string, the TextView id and the dialog
 * title come from XML attributes read in the constructors. The click listener reads them again on
 * each click.
 */
package com.ixdanex.finger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdanex.finger.R;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.dlg.SelectorDlg;

import java.util.Arrays;
import java.util.List;

public class ComBox extends LinearLayout {

    private String mItemsString;
    private String mDialogTitle;
    private int mTxShowId;

    //region 通过button点击弹出选择框
    private View.OnClickListener mOnClickListener = new OnClickListener( ) {
        @Override
        public void onClick(View v) {
            // findViewById searches this layout, so the txShow id must name one of its
            // descendants.
            final TextView txView = (TextView) findViewById( mTxShowId );
            final String[] items = mItemsString.split( "," );
            final List<String> itemsList = Arrays.asList( items );
            // The current text preselects its item; when no item matches, indexOf gives -1 and max
            // turns it into 0. Example: items "A,B,C" and text "B" give selection [1], while empty
            // text gives [0].
            final List<Integer> selection = Arrays.asList(
                    Math.max( 0, itemsList.indexOf( txView.getText( ) ) ) );
            SelectorDlg.showDlg(
                    getContext( ),
                    ComBox.this,
                    mDialogTitle,
                    itemsList,
                    selection,
                    false,
                    new DialogCloseListener( ) {
                        @Override
                        public void onClose(Dialog dialog, Status status) {
                            // Only a submit updates the text; any other close status leaves it as
                            // it was.
                            if( status == Status.Submit ) {
                                SelectorDlg d = (SelectorDlg) dialog;
                                List<Integer> indexes = d.getSelectedIndexes();
                                if( indexes == null || indexes.size() == 0 ) {
                                    return;
                                }

                                // Only the first selected index is used, even if several are
                                // selected.
                                txView.setText(d.getItems().get(indexes.get(0)));
                            }
                        }
                    } );
        }
    };
    //endregion

    public ComBox(Context context, AttributeSet attrs) {
        super( context, attrs );

        initAttributeSet( context, attrs );
        setOnClickListener( mOnClickListener );
    }

    public ComBox(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );

        initAttributeSet( context, attrs );
        setOnClickListener( mOnClickListener );
    }

    //region 通过xml初始化属性的值
    private void initAttributeSet(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable
                .ComBox );
        // Only the attributes set in the XML are visited, so an unset attribute leaves its field
        // at the default: null for the strings and 0 for the id.
        for (int i = 0; i < a.length( ); ++i) {
            int index = a.getIndex( i );
            if( index == R.styleable.ComBox_items )
            {
                mItemsString = a.getString( index );
            }
            else if( index == R.styleable.ComBox_txShow )
            {
                mTxShowId = a.getResourceId( index, -1 );
            }
            else if( index == R.styleable.ComBox_dlgTitle )
            {
                mDialogTitle = a.getString( index );
            }
        }
        // The TypedArray must be recycled after reading so the system can reuse it.
        a.recycle( );
    }
    //endregion
}
