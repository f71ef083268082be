/*
 * Describes the Category table, whose rows hold only an auto-assigned ID and three image blobs.
 * Readable names are stored in CategoryLanguage, which refers back here through ID.
 */
package com.ixvolia.berkovitsa.database;

public class CategoryTable {
    // table name
    public static final String TABLE_NAME = "Category";

    // table columns
    public static final String ID = "CategoryID";
    /**
     * Icon, pressed icon and marker are stored as raw bytes with no declared image format, and
     * none of them is NOT NULL.
     */
    public static final String ICON = "CategoryIcon";
    public static final String ICON_PRESSED = "CategoryIconPressed";
    public static final String MARKER = "CategoryMarker";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID, ICON, ICON_PRESSED, MARKER};

    // create table SQL statement
    public static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                 ICON+" BLOB, "+
                 ICON_PRESSED+" BLOB, "+
                 MARKER+" BLOB);";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
