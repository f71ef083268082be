/*
 * Describes the Region table: an auto-assigned ID and six REAL coordinates giving a centre point,
 * a start point and an end point. No text or pictures live here; names and descriptions come from
 * RegionLanguage and images from RegionImage, both keyed by RegionTable.ID.
 */
package com.ixvolia.berkovitsa.database;

public class RegionTable {
    // table name
    public static final String TABLE_NAME = "Region";

    // table columns
    public static final String ID = "RegionID";
    /**
     * Each point is split into a latitude and a longitude column, and COLUMNS and TABLE_CREATE
     * both list centre, then start, then end, so any code that reads columns by position depends
     * on that order.
     */
    public static final String LATITUDE_CENTER = "RegionLatitudeCenter";
    public static final String LONGITUDE_CENTER = "RegionLongitudeCenter";
    public static final String LATITUDE_START = "RegionLatitudeStart";
    public static final String LONGITUDE_START = "RegionLongitudeStart";
    public static final String LATITUDE_END = "RegionLatitudeEnd";
    public static final String LONGITUDE_END = "RegionLongitudeEnd";

    // columns array, shortcut
    public static final String[] COLUMNS = {ID, LATITUDE_CENTER, LONGITUDE_CENTER, LATITUDE_START, LONGITUDE_START, LATITUDE_END, LONGITUDE_END};

    // create table SQL statement
    public static final String TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            LATITUDE_CENTER+" REAL, "+
            LONGITUDE_CENTER+" REAL, "+
            LATITUDE_START+" REAL, "+
            LONGITUDE_START+" REAL, "+
            LATITUDE_END+" REAL, "+
            LONGITUDE_END+" REAL"+
            " );";

    // drop table SQL statement
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;
}
