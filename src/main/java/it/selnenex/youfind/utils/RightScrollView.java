/*
 * A CompareScrollView subclass that adds only a log tag and the constructor used for XML
 * inflation.
 */
package it.selnenex.youfind.utils;

import android.content.Context;
import android.util.AttributeSet;

public class RightScrollView extends CompareScrollView{
    static String CATTAG = "RightScrollView";
    
	public RightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
}
