/*
 * Helpers that walk up a view's parents: they make a click on an ancestor move focus to a view,
 * fetch an ancestor, or test whether one view lies anywhere below another.
 */
package com.ixdanex.finger.util;

import android.view.View;
import android.view.ViewParent;

public class ViewUtil
{
	public static View requestFocusOnClick(final View view)
	{
		return requestFocusOnClick(view,1);
	}
	public static View requestFocusOnClick(final View view,int depth)
	{
		View parent = view;
		// depth counts levels up, so 1 is the direct parent and 0 is the view itself; reaching a
		// parent that is not a View throws ClassCastException.
		for(int i=0;i<depth;i++)
			parent = (View)parent.getParent();
		parent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				view.requestFocus();
			}
		});
		return parent;
	}
	
	public static View getParentLayout(View view)
	{
		return getParentLayout(view,1);
	}
	public static View getParentLayout(View view,int depth)
	{
		View parent = view;
		for(int i=0;i<depth;i++)
			parent = (View)parent.getParent();
		return parent;
	}
	
    public static boolean containsChild(View parent,View child)
    {
        boolean rst = false;
        // Only ancestors are checked, so a view does not contain itself; a null or detached child
        // gives false.
        if(child!=null && child.getParent()!=null){
            ViewParent viewParent = child.getParent();
            if(viewParent == parent)
            {
                return true;
            }
            if(viewParent instanceof View)
            {
                rst = containsChild(parent, ((View)viewParent));
            }
        }
        return rst;
    }
}
