/*
 * Holds per-language text for routes, one row per language and route pair: name, description,
 * address, city and type, all TEXT. Its foreign keys point at Language and Route through the
 * shared ID constants.
 */
package com.ixvolia.berkovitsa.database;

public class RouteLanguageTable {
    // table name
    public static final String TABLE_NAME = "RouteLanguage";

    // table columns
    public static final String NAME = "RouteLanguageName";
    /**
     * These columns match those of ItemLanguage except that there is no schedule column, and TYPE
     * comes last, after CITY, in both COLUMNS and TABLE_CREATE.
     */
    public static final String DESCRIPTION = "RouteLanguageDescription";
    public static final String ADDRESS = "RouteLanguageAddress";
    public static final String CITY = "RouteLanguageCity";
    public static final String TYPE = "RouteLanguageType";

    // columns array, shortcut
    public static final String[] COLUMNS = {LanguageTable.ID, RouteTable.ID, NAME, DESCRIPTION, ADDRESS, CITY, TYPE};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+LanguageTable.ID+" INTEGER, "+
            RouteTable.ID+" INTEGER, "+
            NAME+" TEXT, "+
            DESCRIPTION+" TEXT, "+
            ADDRESS+" TEXT, "+
            CITY+" TEXT, "+
            TYPE+" TEXT, "+
            "PRIMARY KEY ("+LanguageTable.ID+","+RouteTable.ID+"), "+
            "FOREIGN KEY ("+LanguageTable.ID+") REFERENCES "+LanguageTable.TABLE_NAME+"("+LanguageTable.ID+"), "+
            "FOREIGN KEY ("+RouteTable.ID+") REFERENCES "+RouteTable.TABLE_NAME+"("+RouteTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
