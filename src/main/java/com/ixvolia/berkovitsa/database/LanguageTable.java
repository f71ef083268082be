package com.ixvolia.berkovitsa.database;

/**
 * LanguageTable.ID is the language column in every *Language table.
 */
public class LanguageTable {
    // table name
    public static final String TABLE_NAME = "Language";

    // table columns
    public static final String ID = "LanguageID";
    /**
     * CODE has no UNIQUE constraint, so duplicate codes are not rejected.
     */
    public static final String CODE = "LanguageCode";
    /**
     * Descriptive text only; not part of any key.
     */
    public static final String DESCRIPTION = "LanguageDescription";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID, CODE, DESCRIPTION};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            CODE+" TEXT, "+
            DESCRIPTION+" TEXT);";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
