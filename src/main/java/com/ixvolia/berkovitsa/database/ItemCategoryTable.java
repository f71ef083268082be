/*
 * Links items to categories many to many: each row pairs an Item ID with a Category ID, and the
 * two together form the primary key, so the same pairing cannot be stored twice.
 */
package com.ixvolia.berkovitsa.database;

/**
 * It has no columns of its own; COLUMNS reuses the ID names from ItemTable and CategoryTable.
 */
public class ItemCategoryTable {
    // table name
    public static final String TABLE_NAME = "ItemCategory";

    // columns array, shortcut
    public static final String[] COLUMNS = {ItemTable.ID, CategoryTable.ID};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ ItemTable.ID+" INTEGER, "+
            CategoryTable.ID+" INTEGER, "+
            "PRIMARY KEY ("+ItemTable.ID+","+CategoryTable.ID+")"+
            ","+"FOREIGN KEY ("+ItemTable.ID+") REFERENCES "+ItemTable.TABLE_NAME+"("+ItemTable.ID+")"+
            ", "+"FOREIGN KEY ("+CategoryTable.ID+") REFERENCES "+CategoryTable.TABLE_NAME+"("+CategoryTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
