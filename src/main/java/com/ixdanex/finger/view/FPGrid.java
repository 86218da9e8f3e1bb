/*
 * A grid that always shows 8 image cells. Each cell is loaded from the file path that the bound
 * UserFp gives for that position.
 */
package com.ixdanex.finger.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ixdanex.finger.model.UserFp;

import java.io.File;

public class FPGrid extends GridView {
    private Adapter mAdapter;

    public FPGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new Adapter();
        setAdapter(mAdapter);

    }

    public void setUserFp(UserFp userFp) {
        mAdapter.setUserFp(userFp);
    }

    /**
     * Items have no backing objects: getItem returns null and every id is 0, so cells are
     * addressed only by position.
     */
    static class Adapter extends BaseAdapter {
        private UserFp userFp;

        public void setUserFp(UserFp userFp) {
            this.userFp = userFp;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Fixed at 8 cells whether or not a UserFp is set.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MaxImageView imageView;

            if (convertView == null) {
                imageView = new MaxImageView(parent.getContext());
            } else {
                // Recycled cells are assumed to be MaxImageView, the only type this adapter
                // creates.
                imageView = (MaxImageView) convertView;
            }

            String path;

            // A null UserFp blanks every cell.
            if (userFp == null) {
                path = null;
            } else {
                path = userFp.getPath(position);
            }

            // A path is wrapped as a file URI; a null path clears the cell.
            imageView.setImageURI(path == null ? null : Uri.fromFile(new File(path)));

            return imageView;
        }
    }
}
