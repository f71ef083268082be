/*
 * Stores the translated name and description of regions, one row per language and region pair as
 * the composite primary key requires. The key columns take their names from LanguageTable.ID and
 * RegionTable.ID, so renaming either constant also renames the columns here.
 */
package com.ixvolia.berkovitsa.database;

public class RegionLanguageTable {
    // table name
    public static final String TABLE_NAME = "RegionLanguage";

    // table columns
    public static final String NAME = "RegionLanguageName";
    /**
     * Neither NAME nor DESCRIPTION is declared NOT NULL, so a row may carry one of them or
     * neither.
     */
    public static final String DESCRIPTION = "RegionLanguageDescription";

    // columns array, shortcut
    public static final String[] COLUMNS = {LanguageTable.ID,RegionTable.ID,NAME,DESCRIPTION};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ LanguageTable.ID+" INTEGER, "+
            RegionTable.ID+" INTEGER, "+
            NAME+" TEXT, "+
            DESCRIPTION+" TEXT, "+
            "PRIMARY KEY ("+LanguageTable.ID+","+RegionTable.ID+")"+
            ", "+"FOREIGN KEY ("+LanguageTable.ID+") REFERENCES "+LanguageTable.TABLE_NAME+"("+LanguageTable.ID+")"+
            ", "+"FOREIGN KEY ("+RegionTable.ID+") REFERENCES "+RegionTable.TABLE_NAME+"("+RegionTable.ID+")"+
            ");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
