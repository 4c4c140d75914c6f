/*
 * Caches downloaded files in a private directory obtained with getDir, one file per URL. Every
 * method maps a URL to a flat file name by percent-encoding the whole URL with Uri.encode, so
 * slashes cannot create subfolders. The literal text null stands for no URL. download fetches over
 * a URLConnection and blocks until done; its handler overload then posts the boolean result.
 * getPath, fileExists and delete reuse the same name mapping.
 */
package it.selnenex.youfind.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

public class ImageManager  {
  
  private static String CATTAG = "ImageManager";
  private static String DIR = "cache";

  static public String getPath ( Context context, String encoded_uri )
  {
    String      result;
    File        dir;
    String      path;
    
    // Build the path of the cached file for the given url
    if ( encoded_uri.equals("null") )
      result = "";
    else
    {
      // Reached only when the text is not the literal null, which gives an empty path; a null
      // reference would throw on equals.
      dir         = context.getDir( DIR, Context.MODE_PRIVATE );
      path        = dir.getAbsolutePath() + "/" + Uri.encode( encoded_uri );
      result      = path;
    }
    return result;
  }
  
  static public boolean fileExists ( Context context, String encoded_uri )
  {
    boolean     result = false;
    File        dir;
    File        file;
    
    // Does the encoded-url exists in the cache folder ?
    if ( encoded_uri.equals("null") )
      result = false;
    else
    {
      dir         = context.getDir( DIR, Context.MODE_PRIVATE );
      file        = new File(dir, Uri.encode( encoded_uri ));
      // A directory with the same name does not count as a cached file.
      result      = ( file.exists() && !file.isDirectory() ? true : false );
    }
    return result;
  }
  
  static public boolean download ( Context context, String encoded_uri )
  {
    URL         url;
    File        dir;
    File        file;
    InputStream is;
    boolean     result = false;
    
    if ( encoded_uri.equals("null") )
      result = false;
    else
    {
      dir         = context.getDir( DIR, Context.MODE_PRIVATE );
      file        = new File(dir, Uri.encode( encoded_uri ));
      // The old copy is removed first, so a failed download leaves no cached file rather than a
      // stale one.
      if ( file.exists() )
        file.delete();
      
      try
      {
        // Only spaces are escaped for the request, so a b.png is fetched as a%20b.png, while the
        // cache name is still built from the unescaped text.
        url = new URL ( encoded_uri.replace(" ", "%20") );
        URLConnection connection  = url.openConnection ();
        is = connection.getInputStream();
        FileUtils.copyInputStreamToFile( is, new File(dir, Uri.encode( encoded_uri )) );
        result    = true;
      }
      catch (Exception e)
      {
      }
    }
    // Any exception is dropped without logging, and false is returned.
    return result;
  }

  static public boolean download ( Context context, String encoded_uri, Handler handler )
  {
    // Runs synchronously; the result message is sent only after the download ends, and only when a
    // handler is given.
    boolean result  = download ( context, encoded_uri );
    
    if ( handler != null )
    {
      Message msg = new Message ();
      Bundle  data = new Bundle ();
      
      data.putBoolean( "result", result );
      msg.setData(data);
      handler.sendMessage(msg);
    }
    
    return result;
  }
  
  static public boolean delete ( Context context, String encoded_uri )
  {
    File        dir;
    File        file;
    boolean     result = false;
    
    if ( encoded_uri.equals("null") )
      result = false;
    else
    {
      dir         = context.getDir( DIR, Context.MODE_PRIVATE );
      file        = new File(dir, Uri.encode( encoded_uri ));
      if ( file.exists() )
      {
        file.delete();
        // true means a cached file existed when the call was made.
        result = true;
      }
      else
        result = false;
    }
    
    return result;
  }

}
