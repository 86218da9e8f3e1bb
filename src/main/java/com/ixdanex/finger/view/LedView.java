package com.ixdanex.finger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws a filled, anti-aliased oval in a settable color, red by default, inset by its
 * padding.
 */
public class LedView extends View{
	
	private RectF oval = new RectF();
	private Paint paint = new Paint();
	private int led_color;

	public LedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint.setAntiAlias(true);  
		setLedColor(Color.RED);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int width, height = 0;
	    int wSize = MeasureSpec.getSize(widthMeasureSpec);
	    int hSize = MeasureSpec.getSize(heightMeasureSpec);
	    int wMode = MeasureSpec.getMode(widthMeasureSpec);
	    int hMode = MeasureSpec.getMode(heightMeasureSpec);
	    
	    // Exact sizes are used as given. Otherwise the view tries to stay square, capped by any
	    // AT_MOST limit. For example, width EXACTLY 200 with height AT_MOST 150 gives 200x150.
	    // Both AT_MOST at 300 and 120 give 120x120. Neither constrained gives 10x10.
	    if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY){
    	   width = wSize;
    	   height = hSize;
	    }else {
	    	if(wMode == MeasureSpec.EXACTLY){
	          width = wSize;
	          if (hMode == MeasureSpec.AT_MOST) {
	        	  height = Math.min(hSize, width);
	          }else{
	        	  height = width;
	          }
    	    }else if(hMode == MeasureSpec.EXACTLY){
	          height = hSize;
	          if (wMode == MeasureSpec.AT_MOST) {
	        	  width = Math.min(wSize, height);
	          }else{
	        	  width = height;
	          }
	        } else if (hMode == MeasureSpec.AT_MOST && wMode == MeasureSpec.AT_MOST) {
		           width = height = Math.min(hSize, wSize);
		    } else if (hMode == MeasureSpec.AT_MOST) {
		           width = height = hSize;
		    } else if (wMode == MeasureSpec.AT_MOST) {
		           height = width = wSize;
		    } else {
		           width = height = 10;
		    }
	    }
    	
    	setMeasuredDimension(width, height);  
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// The oval fills the measured size minus padding and is recomputed on each layout.
		oval.set(getPaddingLeft(), getPaddingTop(), 
				getMeasuredWidth() - getPaddingRight(), 
				getMeasuredHeight() - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawOval(oval, paint);
	}
	
	public void setLedColor(int color){
		this.led_color = color;
		paint.setColor(color);
		// Redraws so the new color appears immediately.
		invalidate();
	}
	
	public int getLedColor(){
		return led_color;
	}

}
