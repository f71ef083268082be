/*
 * Declares the schema for a table of category names by language, with one row per language and
 * category pair. Its two key columns reuse the ID names from LanguageTable and CategoryTable, and
 * the composite primary key allows at most one name for each pair.
 */
package com.ixvolia.berkovitsa.database;

/**
 * A second row for the same language and category pair is rejected by the primary key, and the
 * foreign keys tie each row to existing Language and Category rows wherever the database enforces
 * them.
 */
public class CategoryLanguageTable {
    // table name
    public static final String TABLE_NAME = "CategoryLanguage";

    // table columns
    public static final String NAME = "CategoryLanguageName";

    // columns array, shortcut
    public static final String[] COLUMNS = {LanguageTable.ID, CategoryTable.ID, NAME};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+LanguageTable.ID+" INTEGER, "+
            CategoryTable.ID+" INTEGER, "+
            NAME+" TEXT, "+
            "PRIMARY KEY ("+LanguageTable.ID+","+CategoryTable.ID+")"+", "+
            "FOREIGN KEY ("+LanguageTable.ID+") REFERENCES "+LanguageTable.TABLE_NAME+"("+LanguageTable.ID+")"+", "+
            "FOREIGN KEY ("+CategoryTable.ID+") REFERENCES "+CategoryTable.TABLE_NAME+"("+CategoryTable.ID+")"+");";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
