/*
 * Describes the Item table: an auto-assigned ID plus CEP, latitude and longitude, phone, URL,
 * rating, price and distance. Translated text for an item sits in ItemLanguage, images in
 * ItemImage, and category and route links in ItemCategory and RouteItem, all of which refer to ID.
 */
package com.ixvolia.berkovitsa.database;

public class ItemTable {
    // table name
    public static final String TABLE_NAME = "Item";

    // table columns
    public static final String ID = "ItemID";
    public static final String CEP = "ItemCEP";
    /**
     * Coordinates and distance are declared REAL while rating and price are INTEGER; COLUMNS lists
     * every field in the same order as TABLE_CREATE.
     */
    public static final String LATITUDE = "ItemLatitude";
    public static final String LONGITUDE = "ItemLongitude";
    public static final String PHONE = "ItemPhone";
    public static final String URL = "ItemURL";
    public static final String RATING = "ItemRating";
    public static final String PRICE = "ItemPrice";
    public static final String DISTANCE = "ItemDistance";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID, CEP, LATITUDE, LONGITUDE, PHONE, URL, RATING, PRICE, DISTANCE};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            CEP+" TEXT, "+
            LATITUDE+" REAL, "+
            LONGITUDE+" REAL, "+
            PHONE+" TEXT, "+
            URL+" TEXT, "+
            RATING+" INTEGER, "+
            PRICE+" INTEGER, "+
            DISTANCE+" REAL);";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
