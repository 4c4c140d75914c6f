/*
 * A ScrollView that can be paired with a peer so both react to the same touches. Each touch it
 * handles is passed to peer.syncTouch, which feeds it to the peer's base ScrollView handling; the
 * fling and interception overrides only log and delegate.
 */
package it.selnenex.youfind.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CompareScrollView extends ScrollView 
{
  static String CATTAG = "CompareScrollView";
  /**
   * Set from outside; while it is null, touches are handled only by this view.
   */
  public CompareScrollView peer = null;
  
  public CompareScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void fling(int velocityY) 
  {
    Log.i( CATTAG, "--[fling]-- velocityY=" + velocityY );
    super.fling(velocityY);
  }     
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) 
  {
    Log.i( CATTAG, "--[onInterceptTouchEvent]-- event=" + ev.toString() );
    return super.onInterceptTouchEvent(ev);
  }
  
  public boolean onTouchEvent(MotionEvent ev)
  {
    Log.i( CATTAG, "--[onTouchEvent]-- event=" + ev.toString() );
    
    // Forward the touch event to the peer view
    if ( peer != null )
      peer.syncTouch( ev );
        
    return super.onTouchEvent(ev);
  }
  
  /**
   * Calls super.onTouchEvent, not onTouchEvent, so the peer does not forward the event back and
   * two views that name each other as peer do not loop.
   */
  public void syncTouch( MotionEvent ev )
  {
    Log.i( CATTAG, "--[syncTouch]-- event=" + ev.toString() );
    super.onTouchEvent(ev);
  }

}
