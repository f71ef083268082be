/*
 * Holds the per-language text for items: name, type, description, address, city and schedule, all
 * TEXT, stored once for each language and item pair. The primary key over language ID and item ID
 * allows one translation per pair, and the foreign keys point to Language and Item.
 */
package com.ixvolia.berkovitsa.database;

public class ItemLanguageTable {
    // table name
    public static final String TABLE_NAME = "ItemLanguage";

    // table columns
    public static final String NAME = "ItemLanguageName";
    /**
     * Type, address, city and schedule live here and not in Item, so each language row carries its
     * own copy of them.
     */
    public static final String TYPE = "ItemLanguageType";
    public static final String DESCRIPTION = "ItemLanguageDescription";
    public static final String ADDRESS = "ItemLanguageAddress";
    public static final String CITY = "ItemLanguageCity";
    public static final String SCHEDULE = "ItemLanguageSchedule";

    // columns array, shortcut
    public static final String[] COLUMNS = {LanguageTable.ID, ItemTable.ID, NAME, TYPE, DESCRIPTION, ADDRESS, CITY, SCHEDULE};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+LanguageTable.ID+" INTEGER, "+
            ItemTable.ID+" INTEGER, "+
            NAME+" TEXT, "+
            TYPE+" TEXT, "+
            DESCRIPTION+" TEXT, "+
            ADDRESS+" TEXT, "+
            CITY+" TEXT, "+
            SCHEDULE+" TEXT, "+
            "PRIMARY KEY ("+LanguageTable.ID+","+ItemTable.ID+"), "+
            "FOREIGN KEY ("+LanguageTable.ID+") REFERENCES "+LanguageTable.TABLE_NAME+"("+LanguageTable.ID+"), "+
            "FOREIGN KEY ("+ItemTable.ID+") REFERENCES "+ItemTable.TABLE_NAME+"("+ItemTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
