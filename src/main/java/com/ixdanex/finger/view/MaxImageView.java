/*
 * Fills whatever space the parent offers and lets FIT_CENTER scale the image inside it.
 */
package com.ixdanex.finger.view;

import android.content.Context;

/**
 * 填满父控件给出的全部空间的图片
 */
public class MaxImageView extends ImageView {

    public MaxImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the spec size under EXACTLY or AT_MOST and the suggested minimum
        // only when UNSPECIFIED, so the drawable's own size is ignored.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
