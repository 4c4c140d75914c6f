/*
 * A WebChromeClient subclass holding an activity, a success intent and a ContentValues field that
 * it never sets, overriding no callbacks, so it behaves as the stock client.
 */
package it.selnenex.youfind.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.webkit.WebChromeClient;

public class CustomWebChromeClient extends WebChromeClient {
  
  private static  String    CATTAG = "CustomWebChromeClient";
  
  private Activity    activity = null;
  private String      success_intent = null;
  
  public  ContentValues      values = null;
  
}
