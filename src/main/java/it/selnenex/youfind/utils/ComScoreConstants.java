/*
 * Holds string constants for the compare section, each a dotted name beginning with Compare,
 * covering family, product, list, favourites and trial actions.
 */
package it.selnenex.youfind.utils;

public final class ComScoreConstants 
{
  ///////////////////////
  // COMPARE
  ///////////////////////
  public static String FAMILIES_QUICK_SEARCH            = "Compare.Families.Search";
  /**
   * FAMILIES_QUICK_SEARCH and FAMILY_QUICK_SEARCH differ by the plural, so they are distinct
   * values.
   */
  public static String FAMILY_SELECT                    = "Compare.Family.Select";
  public static String FAMILY_QUICK_SEARCH              = "Compare.Family.Search";
  public static String FAMILY_FILTERS                   = "Compare.Family.Filters";
  public static String PRODUCT_SELECT                   = "Compare.Product.Select";
  /**
   * The three PRODUCT_SELECT_* values extend PRODUCT_SELECT with one suffix for each product
   * sub-view.
   */
  public static String PRODUCT_SELECT_CHARACTERISTICS   = "Compare.Product.Select.Characteristics";
  public static String PRODUCT_SELECT_PRICES            = "Compare.Product.Select.Prices";
  public static String PRODUCT_SELECT_SHOP              = "Compare.Product.Select.Shop";
  public static String COMPARE_FROM_LIST                = "Compare.FromList";
  public static String COMPARE_FROM_FAVS                = "Compare.FromFavs";
  public static String SEND_TO_FAVS                     = "Compare.SendToFavs";
  public static String FREE_TRIAL                       = "Compare.FreeTrial";
}
