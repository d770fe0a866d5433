/*
 * Creates the app's SQLite schema on first open through SQLiteOpenHelper: the constructor names
 * the file and version, onCreate builds the nine tables and seeds the SETTINGS row and the state
 * list parsed from STATES, and onUpgrade leaves an existing schema as it is.
 */
package com.altario.access.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database (databases/database, the file LocalFileManager installs). An empty file
 * gets the schema that ApplicationDatabaseAdapter queries, one SETTINGS row and the states.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Entries are separated by semicolons, each a two-letter code, one space, then the name;
     * onCreate cuts them at fixed positions, so a code of another length or an empty entry would
     * be stored wrongly or throw.
     */
    private static final String STATES = "AL Alabama;AK Alaska;AZ Arizona;AR Arkansas;CA California;CO Colorado;CT Connecticut;"
            + "DE Delaware;DC District of Columbia;FL Florida;GA Georgia;HI Hawaii;ID Idaho;IL Illinois;IN Indiana;IA Iowa;"
            + "KS Kansas;KY Kentucky;LA Louisiana;ME Maine;MD Maryland;MA Massachusetts;MI Michigan;MN Minnesota;"
            + "MS Mississippi;MO Missouri;MT Montana;NE Nebraska;NV Nevada;NH New Hampshire;NJ New Jersey;NM New Mexico;"
            + "NY New York;NC North Carolina;ND North Dakota;OH Ohio;OK Oklahoma;OR Oregon;PA Pennsylvania;RI Rhode Island;"
            + "SC South Carolina;SD South Dakota;TN Tennessee;TX Texas;UT Utah;VT Vermont;VA Virginia;WA Washington;"
            + "WV West Virginia;WI Wisconsin;WY Wyoming";

    /**
     * Version 1: SQLiteOpenHelper calls onCreate only when the file has no schema version yet, and
     * onUpgrade only when this number is raised.
     */
    public DatabaseHelper(Context context) {
        super(context, "database", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dirty_bit and checked_on start at 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE SL_PRODUCTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount INTEGER, item_type INTEGER,"
                + " dirty_bit INTEGER DEFAULT 0, id_sl_category INTEGER, id_mwg INTEGER, name TEXT, description TEXT, brand TEXT,"
                + " source TEXT, comments TEXT, date_expires TEXT, date_modified TEXT, int_display_end_date TEXT,"
                + " int_end_date TEXT, int_start_date TEXT, image TEXT, thumbnail TEXT, price TEXT, id_pig TEXT,"
                + " id_pseudo_store TEXT, id_store TEXT, checked_on INTEGER DEFAULT 0, unit_price TEXT, regular_price TEXT,"
                + " sku TEXT, size TEXT)");
        db.execSQL("CREATE TABLE SL_COUPONS (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, source TEXT,"
                + " coupon_id TEXT, category_id INTEGER, item_type INTEGER, value TEXT, summary TEXT, vendor TEXT,"
                + " image_url TEXT, brand TEXT, state TEXT, is_removable TEXT, target TEXT, expiration_date TEXT,"
                + " count INTEGER, dirty_bit INTEGER DEFAULT 0, checked_on INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE SL_REWARDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, item_type INTEGER,"
                + " description TEXT, message TEXT, start_date TEXT, end_date TEXT, total_amount TEXT, total_amount_label TEXT,"
                + " expiration_amount TEXT, expiration_amount_label TEXT, limit_value TEXT, limit_label TEXT,"
                + " text_string TEXT, program_link TEXT, program_link_label TEXT, image_url TEXT, category_id INTEGER,"
                + " type INTEGER, source TEXT, checked_on INTEGER DEFAULT 0)");
        // reward_id ties points and transactions to a reward row; no foreign key is declared, so
        // SQLite does not check it.
        db.execSQL("CREATE TABLE POINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount REAL, expiration TEXT, reward_id INTEGER)");
        db.execSQL("CREATE TABLE TRANSACTIONS (_id INTEGER PRIMARY KEY AUTOINCREMENT, transaction_date TEXT, retailer TEXT,"
                + " points TEXT, reward_id INTEGER)");
        // Unlike the other tables, _id has no AUTOINCREMENT here, so an id given on insert is kept
        // as is.
        db.execSQL("CREATE TABLE CATEGORIES (_id INTEGER PRIMARY KEY, name TEXT, product_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE STORES (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, city TEXT,"
                + " distance REAL, hours TEXT, pseudo_id TEXT, store_id TEXT, latitude REAL, longitude REAL, phone TEXT,"
                + " state TEXT, zip TEXT, sister_pseudo_id TEXT, sister_store_id TEXT, mwg_service_names TEXT,"
                + " mwg_service_uris TEXT, store_services TEXT)");
        db.execSQL("CREATE TABLE STATES (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, name TEXT)");
        db.execSQL("CREATE TABLE SETTINGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, new_version_display_number INTEGER DEFAULT 0,"
                + " new_version_display_date TEXT)");
        // Seeds one settings row; its display date stays null until set.
        db.execSQL("INSERT INTO SETTINGS (new_version_display_number) VALUES (0)");
        for (String state : STATES.split(";")) {
            // Bound arguments keep names with spaces intact; e.g. "DC District of Columbia" splits
            // into code "DC" (characters 0 and 1) and name "District of Columbia" (from index 3),
            // and the 51 entries give 51 rows.
            db.execSQL("INSERT INTO STATES (code, name) VALUES (?, ?)", new Object[]{state.substring(0, 2), state.substring(3)});
        }
    }

    /**
     * Empty, so raising the version in the constructor would keep the old tables unchanged and
     * would not run onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
