/*
 * Classifies a string as a JSON object, a JSON array or neither by trying to parse it, first as an
 * object, then as an array.
 */
package it.selnenex.youfind.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtility {
  
  public static final int INVALID = 0;
  public static final int OBJECT = 1;
  public static final int ARRAY = 2;

  /** Utility method to determine the type of a string.
  */
  public static int getType(String input) {
      // For example {"a":1} gives OBJECT, [1,2] gives ARRAY once the object parse fails, and abc
      // gives INVALID.
      try {
          JSONObject o = new JSONObject(input);
          return OBJECT;
      } catch (JSONException e) {
          try {
             JSONArray a = new JSONArray(input);
             return ARRAY;
          } catch (JSONException e2) { }
      }
      return INVALID;
  }
  
  
}
