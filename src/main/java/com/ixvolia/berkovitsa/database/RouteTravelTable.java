/*
 * Sits between Route and RoutePoint: each row belongs to one route through its foreign key and in
 * turn owns the points that RoutePoint stores. A route can have several RouteTravel rows, each
 * with its own transport, duration and length.
 */
package com.ixvolia.berkovitsa.database;

public class RouteTravelTable {
    // table name
    public static final String TABLE_NAME = "RouteTravel";

    // table columns
    public static final String ID = "RouteTravelID";
    /**
     * Transport is stored as an INTEGER whose values are not defined in this schema, while
     * duration and length are REAL.
     */
    public static final String TRANSPORT = "RouteTravelTransport";
    public static final String DURATION = "RouteTravelDuration";
    public static final String LENGTH = "RouteTravelLength";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID,RouteTable.ID,TRANSPORT,DURATION,LENGTH};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            RouteTable.ID+" INTEGER, "+
            TRANSPORT+" INTEGER, "+
            DURATION+" REAL, "+
            LENGTH+" REAL, "+
            "FOREIGN KEY ("+RouteTable.ID+") REFERENCES "+RouteTable.TABLE_NAME+"("+RouteTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
