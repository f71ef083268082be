/*
 * Lays out the ItemImage table, where each row has its own auto-assigned ID, the ID of the item it
 * belongs to, and image and thumbnail bytes. The item ID is an ordinary column and not part of the
 * key, so one item can have any number of images or none.
 */
package com.ixvolia.berkovitsa.database;

public class ItemImageTable {
    // table name
    public static final String TABLE_NAME = "ItemImage";

    // table columns
    public static final String ID = "ItemImageID";
    /**
     * Both image columns are BLOBs, and nothing in the schema makes a thumbnail required when an
     * image is present.
     */
    public static final String IMAGE = "ItemImageData";
    public static final String THUMBNAIL = "ItemImageThumbnail";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID,ItemTable.ID,IMAGE,THUMBNAIL};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            ItemTable.ID+" INTEGER, "+
            IMAGE+" BLOB, "+
            THUMBNAIL+" BLOB, "+
            "FOREIGN KEY ("+ItemTable.ID+") REFERENCES "+ItemTable.TABLE_NAME+"("+ItemTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
