/*
 * Lays out the RoutePoint table: each row is one latitude and longitude pair that belongs to a
 * RouteTravel row, with an integer cardinality beside it. A RouteTravel row can own many points,
 * and the foreign key ties them to RouteTravel, not directly to Route.
 */
package com.ixvolia.berkovitsa.database;

public class RoutePointTable {
    // table name
    public static final String TABLE_NAME = "RoutePoint";

    // table columns
    public static final String ID = "RoutePointID";
    public static final String LATITUDE = "RoutePointLatitude";
    public static final String LONGITUDE = "RoutePointLongitude";
    /**
     * CARDINALITY is declared INT, not INTEGER, which still gives the column integer affinity in
     * SQLite.
     */
    public static final String CARDINALITY = "RoutePointCardinality";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID, RouteTravelTable.ID, LATITUDE, LONGITUDE, CARDINALITY};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            RouteTravelTable.ID+" INTEGER, "+
            LATITUDE+" REAL, "+
            LONGITUDE+" REAL, "+
            CARDINALITY+" INT, "+
            "FOREIGN KEY ("+RouteTravelTable.ID+") REFERENCES "+RouteTravelTable.TABLE_NAME+"("+RouteTravelTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
