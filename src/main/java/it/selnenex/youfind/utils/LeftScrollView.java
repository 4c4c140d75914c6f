/*
 * A CompareScrollView with its own CATTAG; the inherited methods still log with the parent's tag,
 * because static fields are not overridden.
 */
package it.selnenex.youfind.utils;

import android.content.Context;
import android.util.AttributeSet;

public class LeftScrollView extends CompareScrollView 
{
  static String CATTAG = "LeftScrollView";

  public LeftScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

}
