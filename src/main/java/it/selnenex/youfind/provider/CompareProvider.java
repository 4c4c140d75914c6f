/*
 * Stores families, filter values, products, favorites, user, score boarder and misc data in one
 * SQLite database and exposes it through content URIs under the it.selnenex.youfind authority. A
 * static UriMatcher maps each path to an int code. The insert, query, update, delete and getType
 * methods each switch on that code, take record ids from fixed path-segment positions and build
 * SQL from them. The inner helper creates the eight tables on first open, and on a version change
 * it drops and recreates all of them; the shared db and context fields are set in onCreate, which
 * Android runs before the other methods. Most query cursors come from SELECT *, so callers read
 * columns by the public COL_ index constants, which follow the column order of the create
 * statements. Product inserts and updates stamp a timestamp in seconds, and the prune path
 * compares it with MAX_PRODUCT_AGE to remove stale products that are not favorites, together with
 * their images.
 */
package it.selnenex.youfind.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import it.selnenex.youfind.R;
import it.selnenex.youfind.utils.ImageManager;

/**
 * Every public entry point dispatches on uriMatcher.match(uri), and any code a method has no case
 * for throws IllegalArgumentException. Callers therefore have to use the exact URI shapes
 * registered in the static block for each operation.
 */
public class CompareProvider extends ContentProvider {

	/**
	 * Age limit in seconds, matched to timestamps written as currentTimeMillis() / 1000. A product
	 * last stamped at 100000 becomes prunable once the current time passes 186400.
	 */
	private static final long MAX_PRODUCT_AGE = 86400;
	
	// Database table ***************************************************************************
	private static final String TABLE_FAMILIES = "FAMILIES";
	private static final String TABLE_FILTER_VALUES = "FILTER_VALUES";
	private static final String TABLE_PRODUCTS_FILTER_VALUES = "PRODUCTS_FILTER_VALUES";					
	private static final String TABLE_PRODUCTS = "PRODUCTS";
	private static final String TABLE_FAVORITES = "FAVORITES";	
	private static final String TABLE_USER = "USER";	
	private static final String TABLE_SCORE_BOARDERS = "SCORE_BOARDERS";
	private static final String TABLE_MISC = "MISC";
	
	
	// FAMILIES table --------------------------------------------------------------------------
	public static final int	FAMILIES_COL_ID = 0;
	public static final int	FAMILIES_COL_RID = 1;
	public static final int	FAMILIES_COL_NAME = 2;
	public static final int	FAMILIES_COL_PRODUCTS_COUNT = 3;
	public static final int	FAMILIES_COL_IMAGE_URL = 4;

	// FILTER_VALUES table --------------------------------------------------------------------
	public static final int	FILTER_VALUES_COL_ID = 0;
	public static final int	FILTER_VALUES_COL_RID = 1;
	public static final int	FILTER_VALUES_COL_RID_BASE64 = 2;
	public static final int	FILTER_VALUES_COL_FILTER_RID = 3;
	public static final int	FILTER_VALUES_COL_FAMILY_RID = 4;
	public static final int	FILTER_VALUES_COL_IS_INDIFFERENT = 5;
	public static final int	FILTER_VALUES_COL_PRODUCTS_COUNT = 6;
	public static final int	FILTER_VALUES_COL_NAME = 7; // nome del TASTO
	public static final int	FILTER_VALUES_COL_SELECTED = 8;
	public static final int	FILTER_VALUES_COL_FILTER_NAME = 9; // nome della SEZIONE di filtri (es: Recommendations)
	public static final int	FILTER_VALUES_COL_IMAGE_DRAWABLE = 10; 
	
	// PRODUCTS table --------------------------------------------------------------------------
	public static final int	PRODUCTS_COL_ID = 0;
	public static final int	PRODUCTS_COL_RID = 1;
	public static final int	PRODUCTS_COL_FAMILY_RID = 2;
	public static final int	PRODUCTS_COL_MODEL = 3;
	public static final int	PRODUCTS_COL_BRAND = 4;
	public static final int	PRODUCTS_COL_IMAGE_URL = 5;
	public static final int	PRODUCTS_COL_MIN_PRICE = 6;
	public static final int	PRODUCTS_COL_MAX_PRICE = 7;
	public static final int	PRODUCTS_COL_PRICE_RANGE = 8;
	public static final int	PRODUCTS_COL_QUALITY_PERCENTAGE = 9;
	public static final int	PRODUCTS_COL_IS_FREE = 10;
	
	public static final int	PRODUCTS_COL_IS_BEST_OF_TEST = 11;
	public static final int	PRODUCTS_COL_IS_DONT_BUY = 12;
	public static final int	PRODUCTS_COL_IS_BEST_BUY = 13;
	public static final int	PRODUCTS_COL_IS_CHEAP_BUY = 14;
	
	public static final int	PRODUCTS_COL_EXPERT_OPINION = 15;
	
	public static final int	PRODUCTS_COL_PRICES = 16;
	public static final int	PRODUCTS_COL_CHARACTERISTICS = 17;
	public static final int	PRODUCTS_COL_ANALYSIS = 18;
	public static final int	PRODUCTS_COL_JSON_FILTERS = 19;
	public static final int	PRODUCTS_COL_JSON_SEARCH_TEXT_ENTRIES = 20;
	public static final int	PRODUCTS_COL_LAST_UPDATED_TIMESTAMP = 21;
	public static final int	PRODUCTS_COL_MARKED_FOR_DELETE = 22;

	// PRODUCTS_FILTER_VALUES table --------------------------------------------------------------------------
	public static final int	PRODUCTS_FILTER_VALUES_COL_ID = 0;
	public static final int	PRODUCTS_FILTER_VALUES_COL_PRODUCT_RID = 1;
	public static final int	PRODUCTS_FILTER_VALUES_COL_FILTER_VALUE_RID = 2;

	// FAVORITES table -------------------------------------------------------------------------
	public static final int	FAVORITES_COL_ID = 0;
	public static final int	FAVORITES_COL_PRODUCT_RID = 1;
	public static final int	FAVORITES_COL_FAMILY_RID = 2;
	
	// USER table ------------------------------------------------------------------------------
	public static final int	USER_COL_IDENTITY_REFERENCE = 0;
	public static final int	USER_COL_OAUTH_TOKEN = 1;
	public static final int	USER_COL_MEMBERSHIP_ID = 2;
	public static final int	USER_COL_SUBSCRIPTION_NUMBER = 3;
	public static final int	USER_COL_FIRST_NAME = 4;
	public static final int	USER_COL_LAST_NAME = 5;
	public static final int	USER_COL_EXPIRATION_BASELINE = 6;
	public static final int	USER_COL_EXPIRATION_TS = 7;
	public static final int	USER_COL_PASSWORD = 8;
	public static final int	USER_COL_TIME_OFFSET = 9;
	
	// SCORE_BOARDERS table --------------------------------------------------------------------
	public static final int	SCORE_BOARDERS_COL_ID = 0;
	public static final int	SCORE_BOARDERS_COL_FAMILY_RID = 1;
	public static final int	SCORE_BOARDERS_COL_COLOR = 2;
	public static final int	SCORE_BOARDERS_COL_LABEL = 3;
	public static final int	SCORE_BOARDERS_COL_MINIMUM = 4;
	public static final int	SCORE_BOARDERS_COL_MAXIMUM = 5;
	public static final int	SCORE_BOARDERS_COL_SHOW_LABEL = 6;
	
	// MISC table ------------------------------------------------------------------------------
	public static final int	MISC_COL_USER_TERMS = 0;
	public static final int	MISC_COL_PRIVACY = 1;
	public static final int	MISC_COL_FREE_TRIAL_USED = 2;
	
	
	
	
	// UriMatcher value ***************************************************************************
	private static final int 	FAMILIES 								= 100;
	private static final int 	FAMILY 									= 101;
	private static final int 	FAMILY_FILTERS 							= 102;
	private static final int	FILTER_VALUES							= 103;
	private static final int	FILTER_VALUE							= 104;
	private static final int	FILTER_VALUE_SELECT						= 105;
	private static final int	PRODUCTS								= 106;
	private static final int	PRODUCT									= 107;
	private static final int	PRODUCTS_FILTER_VALUES					= 108;
	private static final int	FAVORITE								= 109;
	private static final int	FAVORITES								= 110;
	private static final int	FAVS_FAMILIES							= 111;
	private static final int	FAVS_FAMILY_PRODUCTS					= 112;
	private static final int	ANY_FAMILY_PRODUCTS						= 113;
	private static final int	SCORE_BOARDERS							= 114;
	private static final int	PRIVACY									= 115;
	private static final int	USER_TERMS								= 116;
	private static final int 	FAMILY_FILTERS_RESET 					= 117;
	private static final int	FREE_TRIAL								= 118;
	private static final int	PRUNE_PRODUCTS							= 119;
	private static final int	USER									= 200;
	
	
	
	// Provider authority (package) ***************************************************************
	public static final String PROVIDER_NAME = "it.selnenex.youfind";


	
	// IDs for extra ---------------------------------------------------------------------------
	public static final String FIELD_ID							= "_id";
	public static final String FIELD_RID						= "rid";
	public static final String FIELD_RID_BASE64					= "rid_base64";
	public static final String FIELD_IMAGE_URL					= "image_url";
	public static final String FIELD_PRODUCTS_COUNT				= "products_count";
	public static final String FIELD_FAMILY_RID					= "family_rid";
	public static final String FIELD_PRODUCT_RID				= "product_rid";
	public static final String FIELD_FILTER_RID					= "filter_rid";
	public static final String FIELD_FILTER_VALUE_RID			= "filter_value_rid";

	public static final String FIELD_MINIMUM					= "minimum";
	public static final String FIELD_MAXIMUM					= "maximum";
	public static final String FIELD_COLOR						= "color";
    public static final String FIELD_LABEL						= "label";
    public static final String FIELD_SHOW_LABEL					= "show_label";
    
    public static final String FIELD_IS_INDIFFERENT				= "is_indifferent";
	public static final String FIELD_SELECTED					= "selected";
	public static final String FIELD_NAME						= "name";
	public static final String FIELD_FILTER_NAME				= "filter_name";
	public static final String FIELD_IMAGE_DRAWABLE				= "image_drawable";
	
	
	public static final String FIELD_BRAND						= "brand";
	public static final String FIELD_MODEL						= "model";
	public static final String FIELD_MIN_PRICE					= "min_price";
	public static final String FIELD_MAX_PRICE					= "max_price";
	public static final String FIELD_PRICE_RANGE				= "price_range";
	public static final String FIELD_QUALITY_PERCENTAGE			= "quality_percentage";
	public static final String FIELD_IS_FREE					= "is_free";
	
	public static final String FIELD_IS_BEST_OF_TEST			= "is_best_of_test";
	public static final String FIELD_IS_DONT_BUY				= "is_dont_buy";
	public static final String FIELD_IS_BEST_BUY				= "is_best_buy";
	public static final String FIELD_IS_CHEAP_BUY				= "is_cheap_buy";
	
	
	public static final String FIELD_EXPERT_OPINION				= "expert_opinion";
	public static final String FIELD_PRICES 					= "prices";
	public static final String FIELD_CHARACTERISTICS 			= "characteristics";
	public static final String FIELD_JSON_FILTERS 				= "json_filters";
	public static final String FIELD_JSON_SEARCH_TEXT_ENTRIES 	= "json_search_text_entries";

	public static final String FIELD_ANALYSIS					= "analysis";
	public static final String FIELD_LAST_UPDATED_TIMESTAMP 	= "last_updated_timestamp";
	public static final String FIELD_MARKED_FOR_DELETE			= "marked_for_delete";
	
	public static final String FIELD_IDENTITY_REFERENCE			= "identity_reference";
	public static final String FIELD_OAUTH_TOKEN				= "oauth_token";
	public static final String FIELD_MEMBERSHIP_ID				= "membership_id";
	public static final String FIELD_SUBSCRIPTION_NUMBER 		= "subscription_number";
	public static final String FIELD_FIRST_NAME 				= "first_name";
	public static final String FIELD_LAST_NAME 					= "last_name";
	public static final String FIELD_EXPIRATION_BASELINE 		= "expiration_baseline";
	public static final String FIELD_EXPIRATION_TS 				= "expiration_ts";
	public static final String FIELD_PASSWORD 					= "password";
	public static final String FIELD_TIME_OFFSET 				= "time_offset";
	
	public static final String FIELD_USER_TERMS 				= "user_terms";
	public static final String FIELD_PRIVACY					= "privacy";
	
	public static final String FIELD_FREE_TRIAL_USED			= "free_trial_used";
	

	
	
	
	/**
	 * Log tag shared by the helper and the provider methods.
	 */
	private static String CATTAG = "CompareProvider";

	
	// SQLiteHelper *******************************************************************************
	private class DatabaseHelper extends SQLiteOpenHelper { 	
		/**
		 * File name handed to SQLiteOpenHelper; all tables live in this one database.
		 */
		static final String DB_NAME = "Compare";

		/**
		 * The version passed in is compared with the stored one. A higher value makes
		 * SQLiteOpenHelper call onUpgrade when the database is next opened.
		 */
		public DatabaseHelper(Context context, int app_database_version) { 
			// the last one is the database version (not app version)
			super(context, DB_NAME, null, app_database_version); 
		} 
		
		
		// Table queries ------------------------------------------------------------------------
		static final String DB_CREATE_FAMILIES = 
								"create table " + TABLE_FAMILIES + " (" 
     	+ FIELD_ID + " integer primary key autoincrement, " 
     	+ FIELD_RID + " integer not null, " 
     	+ FIELD_NAME + " text not null, " 
     	+ FIELD_PRODUCTS_COUNT + " integer, "
     	+ FIELD_IMAGE_URL + " text "
     	+ ");"; 
		static final String DB_CREATE_FILTER_VALUES =  
								"create table " + TABLE_FILTER_VALUES + " (" 
     	+ FIELD_ID + " integer primary key autoincrement, " 
     	+ FIELD_RID + " text not null, " 
     	+ FIELD_RID_BASE64 + " text not null, " 
     	+ FIELD_FILTER_RID + " integer not null, " 
     	+ FIELD_FAMILY_RID + " integer not null, "
     	+ FIELD_IS_INDIFFERENT + " integer not null, "
     	+ FIELD_PRODUCTS_COUNT + " integer not null, "
     	+ FIELD_NAME + " text not null, "
     	+ FIELD_SELECTED + " integer default 0, "
     	+ FIELD_FILTER_NAME + " text not null, "
     	+ FIELD_IMAGE_DRAWABLE + " text "
     	+ ");"; 
		/**
		 * Column order here defines the PRODUCTS_COL_ constants. json_search_text_entries defaults
		 * to an empty JSON array so text searches see a string, and last_updated_timestamp is
		 * overwritten by insert and update.
		 */
		static final String DB_CREATE_PRODUCTS = 
								"create table " + TABLE_PRODUCTS + " (" 
     	+ FIELD_ID + " integer primary key autoincrement, " 
     	+ FIELD_RID + " integer not null, " 
     	+ FIELD_FAMILY_RID + " integer not null, "
     	+ FIELD_MODEL + " text, "
     	+ FIELD_BRAND + " text, "
     	+ FIELD_IMAGE_URL + " text, "
     	+ FIELD_MIN_PRICE + " text, "
     	+ FIELD_MAX_PRICE + " text, "
     	+ FIELD_PRICE_RANGE + " text, "
     	+ FIELD_QUALITY_PERCENTAGE + " integer, "
     	+ FIELD_IS_FREE + " integer, "
     	+ FIELD_IS_BEST_OF_TEST + " integer, "
     	+ FIELD_IS_DONT_BUY + " integer, "
     	+ FIELD_IS_BEST_BUY + " integer, "
     	+ FIELD_IS_CHEAP_BUY + " integer, "
     	+ FIELD_EXPERT_OPINION + " text, "
     	+ FIELD_PRICES + " text, "
     	+ FIELD_CHARACTERISTICS + " text, "
     	+ FIELD_ANALYSIS + " text, "
     	+ FIELD_JSON_FILTERS + " text, "
     	+ FIELD_JSON_SEARCH_TEXT_ENTRIES + " text default '[]', "
     	+ FIELD_LAST_UPDATED_TIMESTAMP + " integer, "
     	+ FIELD_MARKED_FOR_DELETE + " integer default 0 "
     	+ ");"; 
		/**
		 * Link rows between a product rid and a filter value rid; the filter value side is text to
		 * match FILTER_VALUES.rid.
		 */
		static final String DB_CREATE_PRODUCTS_FILTER_VALUES = 
								"create table " + TABLE_PRODUCTS_FILTER_VALUES + " ("
     	+ FIELD_ID + " integer primary key autoincrement, "
     	+ FIELD_PRODUCT_RID + " integer not null, " 
     	+ FIELD_FILTER_VALUE_RID + " text not null "
     	+ ");"; 
		/**
		 * USER has no key column, so a second insert adds another row; delete on the user URI
		 * removes every row.
		 */
		static final String DB_CREATE_USER = 
								"create table " + TABLE_USER + " (" 
     	+ FIELD_IDENTITY_REFERENCE + " text not null, " 
     	+ FIELD_OAUTH_TOKEN + " text not null, " 
     	+ FIELD_MEMBERSHIP_ID + " text default '', " 
     	+ FIELD_SUBSCRIPTION_NUMBER + " text default '', " 
     	+ FIELD_FIRST_NAME + " text default '', " 
     	+ FIELD_LAST_NAME + " text default '', " 
     	+ FIELD_EXPIRATION_BASELINE + " integer not null, " 
     	+ FIELD_EXPIRATION_TS + " integer not null, " 
     	+ FIELD_PASSWORD + " text default '', "
     	+ FIELD_TIME_OFFSET + " integer default 0 "
     	+ ");"; 
		/**
		 * Each favorite row records the product rid and its family rid, so favorites can be
		 * grouped by family without reading PRODUCTS.
		 */
		static final String DB_CREATE_FAVORITES = 
								"create table " + TABLE_FAVORITES + " (" 
     	+ FIELD_ID + " integer primary key autoincrement, " 
     	+ FIELD_PRODUCT_RID + " integer not null, " 
     	+ FIELD_FAMILY_RID + " integer not null "
     	+ ");"; 
		/**
		 * Score boarder rows for one family are meant to be picked by a score that falls between
		 * minimum and maximum, inclusive.
		 */
		static final String DB_CREATE_SCORE_BOARDERS = 
								"create table " + TABLE_SCORE_BOARDERS + " (" 
     	+ FIELD_ID + " integer primary key autoincrement, " 
     	+ FIELD_FAMILY_RID + " integer not null, " 
     	+ FIELD_COLOR + " text not null, " 
     	+ FIELD_LABEL + " text not null, " 
     	+ FIELD_MINIMUM + " integer not null, " 
     	+ FIELD_MAXIMUM + " integer not null, "
     	+ FIELD_SHOW_LABEL + " integer not null "
     	+ ");"; 
		/**
		 * MISC is a single-row settings table; the update paths that write it pass no where
		 * clause.
		 */
		static final String DB_CREATE_MISC = 
								"create table " + TABLE_MISC + " (" 
     	+ FIELD_USER_TERMS + " text not null," 
     	+ FIELD_PRIVACY + " text not null,"
     	+ FIELD_FREE_TRIAL_USED + " integer default 0 "
     	+ ");"; 
		/**
		 * Seeds the one MISC row with empty strings. The PRIVACY, USER_TERMS and FREE_TRIAL
		 * updates change existing rows only, so without this row they would update nothing.
		 */
		static final String DB_INIT_MISC =
								"insert into " + TABLE_MISC + " (" 
		+ FIELD_USER_TERMS + ", "
		+ FIELD_PRIVACY
		+ ") values ('', '');"; 

		
		/**
		 * Drop statements used only by onUpgrade; "if exists" keeps them from failing when a table
		 * is absent.
		 */
		static final String DB_UPGRADE_FAMILIES = "drop table if exists " + TABLE_FAMILIES + ";"; 
		static final String DB_UPGRADE_FILTER_VALUES = "drop table if exists " + TABLE_FILTER_VALUES + ";"; 
		static final String DB_UPGRADE_PRODUCTS = "drop table if exists " + TABLE_PRODUCTS;
		static final String DB_UPGRADE_PRODUCTS_FILTER_VALUES = "drop table if exists " + TABLE_PRODUCTS_FILTER_VALUES + ";";
		static final String DB_UPGRADE_USER = "drop table if exists " + TABLE_USER + ";";
		static final String DB_UPGRADE_FAVORITES = "drop table if exists " + TABLE_FAVORITES + ";";
		static final String DB_UPGRADE_SCORE_BOARDERS = "drop table if exists " + TABLE_SCORE_BOARDERS + ";";
		static final String DB_UPGRADE_MISC = "drop table if exists " + TABLE_MISC + " ;";
		
		
		/**
		 * Order matters only for MISC, where DB_INIT_MISC must follow DB_CREATE_MISC. An
		 * SQLException stops the remaining statements, so later tables would not be created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) { 
			try {
				db.execSQL(DB_CREATE_FAMILIES);
				db.execSQL(DB_CREATE_FILTER_VALUES); 
				db.execSQL(DB_CREATE_PRODUCTS); 
				db.execSQL(DB_CREATE_PRODUCTS_FILTER_VALUES);
				db.execSQL(DB_CREATE_USER);
				db.execSQL(DB_CREATE_FAVORITES);
				db.execSQL(DB_CREATE_SCORE_BOARDERS);
				db.execSQL(DB_CREATE_MISC);
				db.execSQL(DB_INIT_MISC);
			} catch (SQLException e) {
			}
		} 

		
		/**
		 * Any version change discards every table, including USER and FAVORITES, and rebuilds the
		 * empty schema with onCreate, so no stored data survives an upgrade.
		 */
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
			Log.i(CATTAG, "Upgrading database <" + DB_NAME + "> from version " + oldVersion + " to version " + newVersion);
			try {
				db.execSQL(DB_UPGRADE_FAMILIES);
				db.execSQL(DB_UPGRADE_FILTER_VALUES);
				db.execSQL(DB_UPGRADE_PRODUCTS); 
				db.execSQL(DB_UPGRADE_PRODUCTS_FILTER_VALUES);
				db.execSQL(DB_UPGRADE_USER);
				db.execSQL(DB_UPGRADE_FAVORITES);
				db.execSQL(DB_UPGRADE_SCORE_BOARDERS);
				db.execSQL(DB_UPGRADE_MISC);
				// Reuses onCreate so the recreated schema and the seeded MISC row are the same as
				// on a fresh install.
				onCreate(db);
			}
			catch (Exception ex) {}
		}
	
	}
	
	
	
	
	// Creating the instance of the class UriMatcher() ********************************************
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	
	// Parsing Uri options ************************************************************************
	static {
		// In UriMatcher, # matches a numeric segment and * any text segment. For
		// families/12/filters/3/filter_values/abc, getPathSegments() gives indices 0 to 5, so the
		// family id is at 1, the filter id at 3 and the value id at 5, which is how the methods
		// below read them.
		uriMatcher.addURI(PROVIDER_NAME, "families", FAMILIES);																		// url: content://<name>/families/
			uriMatcher.addURI(PROVIDER_NAME, "families/#", FAMILY);																	// url: content://<name>/families/#/, where # represents an integer value
				uriMatcher.addURI(PROVIDER_NAME, "families/#/score_boarders", SCORE_BOARDERS);										// url: content://<name>/families/#/score_boarders/, where # represents an integer value			
				uriMatcher.addURI(PROVIDER_NAME, "families/#/filters", FAMILY_FILTERS);												// url: content://<name>/families/#/filters/, where # represents an integer value
					uriMatcher.addURI(PROVIDER_NAME, "families/#/filters/reset", FAMILY_FILTERS_RESET);								// url: content://<name>/families/#/filters/reset
					uriMatcher.addURI(PROVIDER_NAME, "families/#/filters/#/filter_values", FILTER_VALUES);							// url: content://<name>/families/#/filters/#/filter_values/, where # represents an integer value
						uriMatcher.addURI(PROVIDER_NAME, "families/#/filters/#/filter_values/*", FILTER_VALUE);						// url: content://<name>/families/#/filters/#/filter_values/*/, where # represents an integer value and * a string value
							uriMatcher.addURI(PROVIDER_NAME, "families/#/filters/#/filter_values/*/select", FILTER_VALUE_SELECT);	// url: content://<name>/families/#/filters/#/filter_values/*/select/, where # represents an integer value and * a string value
				uriMatcher.addURI(PROVIDER_NAME, "families/#/products", PRODUCTS);													// url: content://<name>/families/#/products/, where # represents an integer value
					uriMatcher.addURI(PROVIDER_NAME, "families/#/products/#", PRODUCT);												// url: content://<name>/families/#/products/#/, where # represents an integer value
					uriMatcher.addURI(PROVIDER_NAME, "families/#/products/#/products_filter_values", PRODUCTS_FILTER_VALUES);		// url: content://<name>/families/#/products/#/products_filter_values/, where # represents an integer value
		// The products/prune path does not clash with products/# patterns because none is
		// registered at the top level; delete uses this path to trigger pruning.
		uriMatcher.addURI(PROVIDER_NAME, "products", ANY_FAMILY_PRODUCTS);															// url: content://<name>/products/   
		uriMatcher.addURI(PROVIDER_NAME, "products/prune", PRUNE_PRODUCTS);															// url: content://<name>/products/prune   
		uriMatcher.addURI(PROVIDER_NAME, "user", USER);																				// url: content://<name>/user/
		// Here the # segment is a product rid at path index 1, not a family rid.
		uriMatcher.addURI(PROVIDER_NAME, "favorites/#", FAVORITE);																	// url: content://<name>/favorites/#, where # is the PRODUCT_RID 
		uriMatcher.addURI(PROVIDER_NAME, "favorites", FAVORITES);																	// url: content://<name>/favorites/   
			uriMatcher.addURI(PROVIDER_NAME, "favorites/families", FAVS_FAMILIES);													// url: content://<name>/favorites/families   
				uriMatcher.addURI(PROVIDER_NAME, "favorites/families/#/products", FAVS_FAMILY_PRODUCTS);							// url: content://<name>/favorites/families/#/products   
		uriMatcher.addURI(PROVIDER_NAME, "privacy", PRIVACY);																		// url: content://<name>/privacy/
		uriMatcher.addURI(PROVIDER_NAME, "user_terms", USER_TERMS);																	// url: content://<name>/user_terms/
		// Single MISC row access for the free-trial flag, read by query and written by update.
		uriMatcher.addURI(PROVIDER_NAME, "free_trial", FREE_TRIAL);
		
	}
	
	
	// Instantiate the database (this is automatically called at app startup, before the Activity.onCreate() event) 
	private SQLiteDatabase db;
	
	/**
	 * Kept for the content resolver used in setNotificationUri and for ImageManager.delete during
	 * pruning.
	 */
	private Context context;
	
	
	
	
	/**
	 * Reads the database version with getResources().getInteger and opens the database for
	 * writing. Opening it is what runs the helper's onCreate or onUpgrade. Returns true if a
	 * database handle was obtained.
	 */
	@Override
	public boolean onCreate() {
		this.context = getContext();
		int database_version = getContext().getResources().getInteger(R.integer.app_database_version);
		Log.i(CATTAG, "app_database_version=" + database_version);

		// Create an instance of the DatabaseHelper class... this helper class give us access to the database 
		DatabaseHelper dbHelper = new DatabaseHelper(context, database_version);		
		
		// Get a writable database... this action creates and/or open the database for both reading but also writing
		db = dbHelper.getWritableDatabase();
		
		return (db != null);
	}

	
	
	// function Uri insert (Uri uri, ContentValues values)
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The ContentValues class is used to store a set of values that the ContentResolver can process
		// The ContentValues is like a collection of primitive data types arguments
		// Each value inside ContentValues is associate to a key

		// Add a new record
		long rowID;
		// Result URI: the request URI with the new row id appended; SQLiteDatabase.insert returns
		// -1 when the row is not inserted, and that value is appended unchanged.
		Uri _uri;		

		// Path segments are not copied into values, so a caller inserting through
		// families/#/products must still put family_rid in values itself.
		switch (uriMatcher.match(uri)) {
		case FAMILIES:
			rowID = db.insert(TABLE_FAMILIES, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case FILTER_VALUES:
			rowID = db.insert(TABLE_FILTER_VALUES, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case PRODUCTS:
			// Overwrites any timestamp the caller supplied with the current time in seconds. This
			// marks the product as fresh for MAX_PRODUCT_AGE seconds, and prune_products depends
			// on that value.
			values.put(FIELD_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis() / 1000);
			rowID = db.insert(TABLE_PRODUCTS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		case PRODUCTS_FILTER_VALUES:
			rowID = db.insert(TABLE_PRODUCTS_FILTER_VALUES, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
			
		case USER:
			rowID = db.insert(TABLE_USER, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
		// Inserting uses the favorites URI, the same URI whose query returns the favorite products
		// from the PRODUCTS table.
		case FAVORITES:
			rowID = db.insert(TABLE_FAVORITES, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
			
		case SCORE_BOARDERS:
			rowID = db.insert(TABLE_SCORE_BOARDERS, null, values);
			_uri = ContentUris.withAppendedId(uri, rowID);
			break;
	

		// Codes that are registered but have no insert case, such as FAMILY or PRIVACY, end up
		// here too.
		default:
			throw new IllegalArgumentException("(insert)Unsupported URI: " + uri);
		}
		
		return _uri;
	}

	
	// function Cursor query (Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder)
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String query = "";
		String query_values = "";
		uri.getQueryParameter("serviceFlag");
		Cursor c;
		
		
		// The projection, selection, selectionArgs and sortOrder arguments are not applied in any
		// branch. Every branch except FAVS_FAMILIES returns all columns, so callers read by the
		// COL_ constants.
		switch (uriMatcher.match(uri)) {
		
		case FAMILIES:
			query = "SELECT * FROM " + TABLE_FAMILIES;
			c = db.rawQuery(query, null);
			
			// Registers the URI on the cursor so observers of this URI can be told about changes
			// reported through the resolver.
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

		case FAMILY:
			final String family_rid = uri.getPathSegments().get(1);
			
			query = "SELECT * FROM " + TABLE_FAMILIES + " WHERE " + FIELD_RID + " = " + family_rid;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

			
		// Returns only filter values whose selected flag is 1 for the family at path index 1.
		case FAMILY_FILTERS:
			final String family_rid_1 = uri.getPathSegments().get(1);
			String encoded_query = uri.getEncodedQuery();
			
			query_values = "";
			
			// only a single "parameter=value" pair is expected here
			if (encoded_query != null) {
				// Reads exactly one pair: includeIndifferent=false gives parameter
				// includeIndifferent and value false, which adds " AND is_indifferent = 0". Any
				// other pair adds nothing. A query string with no '=' gives indexOf -1, and
				// substring(0, -1) throws.
				String parameter = encoded_query.substring(0, encoded_query.indexOf("="));
				String value = encoded_query.substring(encoded_query.indexOf("=") + 1);

				if (parameter.equals("includeIndifferent") && value.equals("false")) {
					query_values = query_values + " AND " + FIELD_IS_INDIFFERENT + " = 0";
				}
			}

			
			Log.i(CATTAG, "Querying URI=" + uri);
			
			query = "SELECT * FROM " + TABLE_FILTER_VALUES + " WHERE " + FIELD_FAMILY_RID + " = " + family_rid_1 + " AND " + FIELD_SELECTED + " = 1" + query_values;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

			
		// All values of one filter in one family, selected or not; the filter id is at path index
		// 3.
		case FILTER_VALUES:
			final String family_rid_2 = uri.getPathSegments().get(1);
			final String filter_rid = uri.getPathSegments().get(3);
			
			query = "SELECT * FROM " + TABLE_FILTER_VALUES + " WHERE " + FIELD_FILTER_RID + " = " + filter_rid + " AND " + FIELD_FAMILY_RID + " = " + family_rid_2;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;			
			
		// The * segment is matched against rid_base64 through a bound argument, so it is compared
		// as text.
		case FILTER_VALUE:
			final String family_rid_3 = uri.getPathSegments().get(1);
			final String filter_rid_1 = uri.getPathSegments().get(3);
			final String filter_value_rid = uri.getPathSegments().get(5);
			
			query = "SELECT * FROM " + TABLE_FILTER_VALUES + " WHERE " + FIELD_RID_BASE64 + " = ? AND " + FIELD_FILTER_RID + " = " + filter_rid_1 + " AND " + FIELD_FAMILY_RID + " = " + family_rid_3;
			c = db.rawQuery(query, new String[] { filter_value_rid });
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

		// Builds extra AND clauses from the URI query string and returns matching products of one
		// family, best quality first.
		case PRODUCTS:
			final String family_rid_4 = uri.getPathSegments().get(1);
			
			query_values = "";
			// now check the remaining parameters, such as 'text' or 'fltr'
			encoded_query = uri.getEncodedQuery();
	
			if (encoded_query != null) {
				// Each &-separated pair adds its own AND clause. For
				// text=abc&f=recommendations~best-buy the result is " AND json_search_text_entries
				// LIKE '%\"abc\"%' AND is_best_buy=1". Values stay URL-encoded, because
				// getEncodedQuery is used and they are never decoded.
				String[] splitted_encoded_query = encoded_query.split("&");
				for(int i=0; i<splitted_encoded_query.length; i++) {				
					String parameter = splitted_encoded_query[i].substring(0, splitted_encoded_query[i].indexOf("="));
					// Single quotes are doubled so the value stays inside the SQL string literal,
					// and double quotes get a backslash before them.
					String value = splitted_encoded_query[i].substring(splitted_encoded_query[i].indexOf("=") + 1).replace("'", "''").replace("\"", "\\\"");
	
					// Wrapping the value in double quotes makes it match a whole quoted entry of
					// the stored JSON array: abc matches ["abc","x"] but not ["abcd"].
					if (parameter.equals("text")) {
						// JSON_SEARCH
						query_values = query_values + " AND " + FIELD_JSON_SEARCH_TEXT_ENTRIES + " LIKE '%\"" + value + "\"%'";
					} 
					else { 
						// For pairs other than text only the value is examined, never the
						// parameter name. Any value containing "recommendations" that is not one
						// of the four listed ones adds no clause.
						if (!value.contains("recommendations")) {
							// JSON_FILTERS
							query_values = query_values + " AND " + FIELD_JSON_FILTERS + " LIKE '%" + value + "%'";
						} 
						else { // RECOMMENDATIONS
							if (value.equals("recommendations~any")) {
								// The any option ORs the three recommendation flags, so a product
								// with any one of them set passes; is_dont_buy is not part of it.
								query_values = query_values + " AND (" + FIELD_IS_BEST_OF_TEST + "=1 OR " + FIELD_IS_BEST_BUY + "=1 OR " + FIELD_IS_CHEAP_BUY + "=1)";
							} else if (value.equals("recommendations~best-of-test")) {
								query_values = query_values + " AND " + FIELD_IS_BEST_OF_TEST + "=1";
							} else if (value.equals("recommendations~best-buy")) {
								query_values = query_values + " AND " + FIELD_IS_BEST_BUY + "=1";
							} else if (value.equals("recommendations~cheap-buy")) {
								query_values = query_values + " AND " + FIELD_IS_CHEAP_BUY + "=1";
							}
						}
					}
				}
			}

			
			Log.i(CATTAG, "Querying URI=" + uri);

			// The family id comes straight from path index 1 and the extra clauses are appended
			// after it, so it is the first WHERE condition.
			query = "SELECT * FROM " + TABLE_PRODUCTS + 
						" WHERE " + FIELD_FAMILY_RID + " = " + family_rid_4 + query_values + " ORDER BY " + FIELD_QUALITY_PERCENTAGE + " DESC";
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			Log.i(CATTAG, "Number of products fetched=" + c.getCount());		
			
			return c;

			
		// Matches one product by family rid at index 1 and product rid at index 3; an empty cursor
		// means no such product in that family.
		case PRODUCT:
			final String family_rid_5 = uri.getPathSegments().get(1);
			final String product_rid_5 = uri.getPathSegments().get(3);
			
			query = "SELECT * FROM " + TABLE_PRODUCTS + 
					" WHERE " + FIELD_FAMILY_RID + " = " + family_rid_5 + 
								" AND " + FIELD_RID + " = " + product_rid_5;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

			
		// With score=72 both placeholders bind "72", selecting rows where minimum <= 72 and
		// maximum >= 72. A boarder spanning 60 to 79 matches, and so do both boarders whose ranges
		// touch at 72. Without a score pair score_args stays null and every boarder of the family
		// is returned.
		case SCORE_BOARDERS:
			final String family_rid_8 = uri.getPathSegments().get(1);
			// now check the remaining parameter 'score'
			encoded_query = uri.getEncodedQuery();
			query_values = "";
			String[] score_args = null;
			
			if (encoded_query != null) {
				String parameter = encoded_query.substring(0, encoded_query.indexOf("="));
				String value = encoded_query.substring(encoded_query.indexOf("=") + 1);

				if (parameter.equals("score")) {
					query_values = query_values + 
										" AND " + FIELD_MINIMUM + " <= ?" +
										" AND " + FIELD_MAXIMUM + " >= ?";
					score_args = new String[] { value, value };
				} 
			}
			
			query = "SELECT * FROM " + TABLE_SCORE_BOARDERS + " WHERE " + FIELD_FAMILY_RID + " = " + family_rid_8 + 
					query_values;
			c = db.rawQuery(query, score_args);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

			
		// Searches across all families and reads only one pair. Here the SQL begins with WHERE
		// because no family clause comes before it, and only single quotes are doubled.
		case ANY_FAMILY_PRODUCTS:
			query_values = "";
			// now check the remaining parameter 'text'
			encoded_query = uri.getEncodedQuery();
	
			if (encoded_query != null) {
				String parameter = encoded_query.substring(0, encoded_query.indexOf("="));
				String value = encoded_query.substring(encoded_query.indexOf("=") + 1).replace("'", "''");
	
				if (parameter.equals("text")) {
					// JSON_SEARCH
					query_values = query_values + " WHERE " + FIELD_JSON_SEARCH_TEXT_ENTRIES + " LIKE '%\"" + value + "\"%'";
				} 
			}

			
			Log.i(CATTAG, "Querying URI=" + uri);

			query = "SELECT * FROM " + TABLE_PRODUCTS + query_values;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			Log.i(CATTAG, "Number of products fetched=" + c.getCount());		
			
			return c;

		// Returns the favorite rows for the product rid at path index 1. An empty cursor means the
		// product is not a favorite.
		case FAVORITE:
			final String product_rid_6 = uri.getPathSegments().get(1);
			
			query = "SELECT * FROM " + TABLE_FAVORITES + 
					" WHERE " + FIELD_PRODUCT_RID + " = " + product_rid_6;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

		// Returns full PRODUCTS rows for every product rid listed in FAVORITES, so cursor columns
		// follow the PRODUCTS_COL_ indices.
		case FAVORITES:
			query = "SELECT * FROM " + TABLE_PRODUCTS + 
					" WHERE " + FIELD_RID + " IN (SELECT " + FIELD_PRODUCT_RID + " FROM " + 
												TABLE_FAVORITES + ")";
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

		// The only branch with a custom projection: a one-column cursor of distinct family rids
		// that have at least one favorite.
		case FAVS_FAMILIES:
			query = "SELECT DISTINCT " + FIELD_FAMILY_RID + " FROM " + TABLE_FAVORITES;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

		// The path is favorites/families/#/products, so the family id is at index 2, not 1. This
		// returns FAVORITES rows, not product rows.
		case FAVS_FAMILY_PRODUCTS:
			final String family_rid_7 = uri.getPathSegments().get(2);
			
			query = "SELECT * FROM " + TABLE_FAVORITES + 
					" WHERE " + FIELD_FAMILY_RID + " = " + family_rid_7;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

		case USER:
			query = "SELECT * FROM " + TABLE_USER;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);

			return c;

			
		// PRIVACY, USER_TERMS and FREE_TRIAL all return the whole MISC row; the caller picks the
		// field with a MISC_COL_ constant.
		case PRIVACY:
			query = "SELECT * FROM " + TABLE_MISC;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

		case USER_TERMS:
			query = "SELECT * FROM " + TABLE_MISC;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

			
		case FREE_TRIAL:
			query = "SELECT * FROM " + TABLE_MISC;
			c = db.rawQuery(query, null);
			
			c.setNotificationUri(context.getContentResolver(), uri);
			
			return c;

			
			
		default:
			throw new IllegalArgumentException("(query)Unsupported URI: " + uri);
		}
		
	}

	/**
	 * Works in two passes that share one currentTimestamp: first it selects the stale products to
	 * delete their image files, then it deletes the same set of rows. A product updated at 100000
	 * when the time is now 200000 gives 186400 < 200000, so it is stale. If its rid appears in
	 * FAVORITES the count is at least 1, "1 > count" fails and the product is kept. Rows with a
	 * null timestamp never satisfy the comparison.
	 */
	void prune_products() {
		// delete all products that have not been updated since MAX_PRODUCT_AGE seconds and that are not declared as favorites
		long currentTimestamp = System.currentTimeMillis() / 1000;
		
		// The product alias lets the correlated subquery compare FAVORITES.product_rid with the
		// outer row's rid.
		final String query = "SELECT * FROM " + TABLE_PRODUCTS + " product" +
				" WHERE (" + FIELD_LAST_UPDATED_TIMESTAMP + " + " + MAX_PRODUCT_AGE + ") < " + currentTimestamp + " AND 1 >" +
				" (SELECT COUNT(*) FROM " + TABLE_FAVORITES + " WHERE " + FIELD_PRODUCT_RID + " = product." + FIELD_RID + ")";
		Log.i(CATTAG, "--[prune_products]-- >> query == " + query);
		Cursor c = db.rawQuery(query, null);
		
		// For an empty result isAfterLast is already true after moveToFirst, so the loop body
		// never runs.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Log.i(CATTAG, "--[prune_products]-- >> " + c.getString(PRODUCTS_COL_BRAND) + " " + c.getString(PRODUCTS_COL_MODEL));
			Log.i(CATTAG, "--[prune_products]-- >> deleting image file : " + c.getString(PRODUCTS_COL_IMAGE_URL));
			// Each stale row's image_url is handed to ImageManager.delete before the row that
			// holds it is removed.
			ImageManager.delete(context, c.getString(PRODUCTS_COL_IMAGE_URL));
			c.moveToNext();
		}
		
		// Closed before the delete runs so the read cursor is released first.
		c.close();
		
		// The same conditions as the select, but the correlated subquery qualifies columns with
		// table names rather than an alias.
		final String query2 = "DELETE FROM " + TABLE_PRODUCTS + " WHERE (" + FIELD_LAST_UPDATED_TIMESTAMP + " + " + MAX_PRODUCT_AGE + ") < " + currentTimestamp + " AND 1 >" +
				" (SELECT COUNT(*) FROM " + TABLE_FAVORITES + " WHERE " + TABLE_PRODUCTS + "." + FIELD_RID + " = " + TABLE_FAVORITES + "." + FIELD_PRODUCT_RID + ")";
		Log.i(CATTAG, "--[prune_products]-- >> query == " + query2);
		db.execSQL(query2);
		
	}
	
	
	// function int update (Uri uri, ContentValues values, String selection,String[] selectionArgs)
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		// Each case returns the row count from the final db.update it performs.
		int count = 0;
		
		switch (uriMatcher.match(uri)) {
		
		// Updates the family whose rid is at path index 1; values decides which columns change.
		case FAMILY:
			
			final String family_rid = uri.getPathSegments().get(1);
			
			count = db.update(TABLE_FAMILIES, values, FIELD_RID + " = " + family_rid, null);
			
			return count;

		// Updates the columns in values for the one filter value identified by rid_base64, filter
		// rid and family rid.
		case FILTER_VALUE:
			
			final String family_rid_filter = uri.getPathSegments().get(1);
			final String filter_rid = uri.getPathSegments().get(3);
			final String filter_value_rid = uri.getPathSegments().get(5);
			
			count = db.update(TABLE_FILTER_VALUES, values, FIELD_RID_BASE64 + " = ? AND " + FIELD_FILTER_RID + " = " + filter_rid + " AND " + FIELD_FAMILY_RID + " = "+ family_rid_filter, new String[] { filter_value_rid });
			
			return count;

			
			
		// Keeps one selected value per filter. It first clears selected on every value of that
		// filter in the family, then sets it on the value at path index 5. The result counts only
		// the second update, so 0 means the * segment matched nothing and the filter is left with
		// no selection.
		case FILTER_VALUE_SELECT:
			
			final String family_rid_filter_1 = uri.getPathSegments().get(1);
			final String filter_rid_1 = uri.getPathSegments().get(3);
			final String filter_value_rid_1 = uri.getPathSegments().get(5);
			
			ContentValues cv = new ContentValues(); 
			cv.put(FIELD_SELECTED, false);
			db.update(TABLE_FILTER_VALUES, cv, FIELD_FILTER_RID + " = " + filter_rid_1 + " AND " + FIELD_FAMILY_RID + " = "+ family_rid_filter_1, null);

			cv.clear();
			cv.put(FIELD_SELECTED, true);
			count = db.update(TABLE_FILTER_VALUES, cv, FIELD_RID_BASE64 + " = ? AND " + FIELD_FILTER_RID + " = " + filter_rid_1 + " AND " + FIELD_FAMILY_RID + " = "+ family_rid_filter_1, new String[] { filter_value_rid_1 });

			return count;

			
			
		// Clears selected for the whole family, then selects only its indifferent values. A later
		// FAMILY_FILTERS query then returns those indifferent values, or none when
		// includeIndifferent=false is passed.
		case FAMILY_FILTERS_RESET:
			final String _family_rid = uri.getPathSegments().get(1);
			
			ContentValues vals = new ContentValues(); 
			vals.clear();
			vals.put(FIELD_SELECTED, 0);
			db.update(TABLE_FILTER_VALUES, vals, FIELD_FAMILY_RID + " = "+ _family_rid, null);
			
			vals.clear();
			vals.put(FIELD_SELECTED, 1);
			count = db.update(TABLE_FILTER_VALUES, vals, FIELD_FAMILY_RID + " = "+ _family_rid + " AND " + FIELD_IS_INDIFFERENT + " = 1", null);
			
			return count;

			
		// Puts a fresh seconds timestamp into the caller's values before the update. The caller's
		// ContentValues object is changed, and the product is spared from pruning for another
		// MAX_PRODUCT_AGE seconds.
		case PRODUCT:
			final String _family_rid_3 = uri.getPathSegments().get(1);
			final String product_rid = uri.getPathSegments().get(3);
			
			long currentTimestamp = System.currentTimeMillis() / 1000;
			values.put(FIELD_LAST_UPDATED_TIMESTAMP, currentTimestamp);
			
			count = db.update(TABLE_PRODUCTS, values, FIELD_FAMILY_RID + " = " + _family_rid_3 + " AND " + FIELD_RID + " = " + product_rid, null);
			
			return count;
	
		// A null where clause updates every MISC row, which is the single row seeded by
		// DB_INIT_MISC.
		case PRIVACY:
			
			count = db.update(TABLE_MISC, values, null, null);
			
			return count;

		case USER_TERMS:
			
			count = db.update(TABLE_MISC, values, null, null);
			
			return count;
	

		case FREE_TRIAL:
			
			count = db.update(TABLE_MISC, values, null, null);
			
			return count;
	

			
		default:
			throw new IllegalArgumentException("(update)Unsupported URI: " + uri);
		}
		
	}
	
	

	
	/**
	 * Each case returns the number of rows removed, except PRUNE_PRODUCTS.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		
		switch (uriMatcher.match(uri)) {
		
		// Removes only the FAMILIES row; products, filter values, favorites and score boarders
		// with that family rid stay in their tables.
		case FAMILY:
		
			// Get the last path segment from the URI: this is the id of the row to be deleted
			final String family_rid = uri.getPathSegments().get(1);
			
			
			// Delete a record
			count = db.delete(TABLE_FAMILIES, FIELD_RID + " = " + family_rid, null);
			
			return count;
		
		// USER has no key, so clearing the whole table is the only delete it supports.
		case USER:
			//delete all the records of the table
			count = db.delete(TABLE_USER, null, null);
			
			return count;

			
		// Removes every favorite row for the product rid at path index 1, including duplicates.
		case FAVORITE:
			final String product_rid_2 = uri.getPathSegments().get(1);
			
			count = db.delete(TABLE_FAVORITES, FIELD_PRODUCT_RID + " = " + product_rid_2, null);
			
			return count;
			
			
		// Always reports 0 whatever prune_products removed, so callers cannot learn the count from
		// this call.
		case PRUNE_PRODUCTS:
			prune_products();	
			return 0;
			
			
		// Removes every score boarder of the family at path index 1.
		case SCORE_BOARDERS:
			final String family_rid_1 = uri.getPathSegments().get(1);
			
			count = db.delete(TABLE_SCORE_BOARDERS, FIELD_FAMILY_RID + " = " + family_rid_1, null);
			
			return count;

		default:
			throw new IllegalArgumentException("(delete)Unsupported URI: " + uri);
		}
	}

	
	
	
	/**
	 * Has cases for only nine codes. Registered codes without one, such as FAMILY_FILTERS or
	 * SCORE_BOARDERS, throw the same IllegalArgumentException as an unmatched URI.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)){
		case FAMILIES: 
			// vnd.android.cursor.dir is used in case of multiple records are returned
			return "vnd.android.cursor.dir/vnd.es.ocu.smarket.families";
		case FILTER_VALUES: 
			return "vnd.android.cursor.dir/vnd.es.ocu.smarket.filter_values";
		case FILTER_VALUE: 
			return "vnd.android.cursor.item/vnd.es.ocu.smarket.filter_value";
		case PRODUCTS: 
			return "vnd.android.cursor.dir/vnd.es.ocu.smarket.products";
		case PRODUCT: 
			return "vnd.android.cursor.item/vnd.es.ocu.smarket.product";
		case FAMILY: 
			return "vnd.android.cursor.item/vnd.es.ocu.smarket.family";
		case USER: 
			return "vnd.android.cursor.item/vnd.es.ocu.smarket.user";
		case FAVORITE: 
			return "vnd.android.cursor.item/vnd.es.ocu.smarket.favorite";
		case FAVORITES: 
			return "vnd.android.cursor.dir/vnd.es.ocu.smarket.favorites";
			
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

}
