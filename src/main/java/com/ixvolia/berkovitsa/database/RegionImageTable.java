/*
 * Lays out the RegionImage table: each row has its own auto-assigned ID, the ID of a Region row,
 * and one image blob. The region ID is an ordinary column tied to Region by a foreign key, so a
 * region may have several images or none.
 */
package com.ixvolia.berkovitsa.database;

public class RegionImageTable {
    // table name
    public static final String TABLE_NAME = "RegionImage";

    // table columns
    public static final String ID = "RegionImageID";
    public static final String IMAGE = "RegionImageData";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID,RegionTable.ID,IMAGE};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            RegionTable.ID+" INTEGER, "+
            IMAGE+" BLOB, "+
            "FOREIGN KEY ("+RegionTable.ID+") REFERENCES "+RegionTable.TABLE_NAME+"("+RegionTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
