/*
 * Links routes to items. The pair of Route ID and Item ID is the primary key, so an item appears
 * at most once per route, and no column records an order among a route's items.
 */
package com.ixvolia.berkovitsa.database;

public class RouteItemTable {
    // table name
    public static final String TABLE_NAME = "RouteItem";

    // columns array, shortcut
    public static final String[] COLUMNS = {RouteTable.ID, ItemTable.ID};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ RouteTable.ID+" INTEGER, "+
            ItemTable.ID+" INTEGER, "+
            "PRIMARY KEY ("+RouteTable.ID+","+ItemTable.ID+")"+
            ","+"FOREIGN KEY ("+RouteTable.ID+") REFERENCES "+RouteTable.TABLE_NAME+"("+RouteTable.ID+")"+
            ", "+"FOREIGN KEY ("+ItemTable.ID+") REFERENCES "+ItemTable.TABLE_NAME+"("+ItemTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
