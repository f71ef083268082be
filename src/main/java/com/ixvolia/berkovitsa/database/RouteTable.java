/*
 * Describes the Route table: an auto-assigned ID with CEP, phone, URL, rating, price and distance,
 * like Item but without coordinates. Positions for a route are held in RoutePoint, reached through
 * RouteTravel, while linked items, translated text and RouteTravel rows each refer back to ID.
 */
package com.ixvolia.berkovitsa.database;

public class RouteTable {
    // table name
    public static final String TABLE_NAME = "Route";

    // table columns
    public static final String ID = "RouteID";
    public static final String CEP = "RouteCEP";
    public static final String PHONE = "RoutePhone";
    public static final String URL = "RouteURL";
    public static final String RATING = "RouteRating";
    public static final String PRICE = "RoutePrice";
    public static final String DISTANCE = "RouteDistance";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID, CEP, PHONE, URL, RATING, PRICE, DISTANCE};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            CEP+" TEXT, "+
            PHONE+" TEXT, "+
            URL+" TEXT, "+
            RATING+" INTEGER, "+
            PRICE+" INTEGER, "+
            DISTANCE+" REAL);";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
