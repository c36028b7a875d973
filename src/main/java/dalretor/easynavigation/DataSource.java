/*
 * Stores places, tags, tag-to-place links and widget settings in one SQLite database reached
 * through a nested SQLiteOpenHelper, and maps rows to Place, Tag and Widget objects. Callers
 * open() before queries and close() after; every method reads the database field that open() sets.
 * Place rows are read by column index in cursorToPlaces, and the link table is joined to places
 * and tags through IN subqueries. Widget rows are keyed by widget id and refer to a place id.
 */
package dalretor.easynavigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Places, tags, their links and the home-screen widgets in one SQLite database. The constructor
 * only keeps the context; open() may be called again, also after close().
 */
public class DataSource {
    private static final String TABLE_PLACES = "places";
    private static final String TABLE_TAGS = "tags";
    private static final String TABLE_TAGPLACE = "tagplace";
    private static final String TABLE_WIDGETS = "widgets";
    /**
     * Order matters twice: cursorToPlaces reads indexes 0 to 10 in this order, and placeValues
     * maps its nth argument to entry n+1, skipping _id.
     */
    private static final String[] PLACE_COLUMNS = {"_id", "name", "address", "latitude", "longitude",
            "latitudecalc", "longitudecalc", "notes", "phonenumber", "email", "web"};

    private final Context context;
    /**
     * Created on the first open() and reused afterwards, so reopening after close() goes through
     * the same helper.
     */
    private SQLiteHelper dbHelper;
    /**
     * Set by open(); methods called before the first open() dereference null and throw.
     */
    private SQLiteDatabase database;

    public DataSource(Context context) {
        this.context = context;
    }

    public void open() {
        if (dbHelper == null) {
            dbHelper = new SQLiteHelper(context);
        }
        // On first use getWritableDatabase creates the file and runs onCreate.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    public Place createPlace(String name, String address, String latitude, String longitude,
                             String latitudeCalc, String longitudeCalc, String notes,
                             String phoneNumber, String email, String web) {
        long id = database.insert(TABLE_PLACES, null, placeValues(name, address, latitude, longitude,
                latitudeCalc, longitudeCalc, notes, phoneNumber, email, web));
        // insert returns -1 on failure; getPlace(-1) then finds no row, so createPlace returns
        // null.
        return getPlace((int) id);
    }

    public void updatePlace(int id, String name, String address, String latitude, String longitude,
                            String latitudeCalc, String longitudeCalc, String notes,
                            String phoneNumber, String email, String web) {
        database.update(TABLE_PLACES, placeValues(name, address, latitude, longitude, latitudeCalc,
                longitudeCalc, notes, phoneNumber, email, web), "_id = ?", new String[]{String.valueOf(id)});
    }

    private ContentValues placeValues(String... fields) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.length; i++) {
            // Null arguments are stored as "", keeping Place fields non-null; i + 1 skips _id, so
            // the ten arguments must come in PLACE_COLUMNS order from name to web.
            values.put(PLACE_COLUMNS[i + 1], fields[i] == null ? "" : fields[i]);
        }
        return values;
    }

    /**
     * Null when there is no place with this id.
     */
    public Place getPlace(int id) {
        List<Place> places = cursorToPlaces(database.query(TABLE_PLACES, PLACE_COLUMNS, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null));
        return places.isEmpty() ? null : places.get(0);
    }

    public List<Place> getAllPlaces(String orderByColumn) {
        // orderByColumn becomes the ORDER BY clause as given; callers pass a column name such as
        // "name", and null leaves the order to the database.
        return cursorToPlaces(database.query(TABLE_PLACES, PLACE_COLUMNS, null, null, null, null, orderByColumn));
    }

    public List<Place> getAllPlacesbyTag(int tagId, String orderByColumn) {
        // The subquery filters on membership, so a place linked twice to the same tag is still
        // returned once.
        return cursorToPlaces(database.query(TABLE_PLACES, PLACE_COLUMNS,
                "_id IN (SELECT placeid FROM " + TABLE_TAGPLACE + " WHERE tagid = ?)",
                new String[]{String.valueOf(tagId)}, null, null, orderByColumn));
    }

    private List<Place> cursorToPlaces(Cursor cursor) {
        List<Place> places = new ArrayList<Place>();
        while (cursor.moveToNext()) {
            Place place = new Place();
            // Indexes follow PLACE_COLUMNS, e.g. index 3 is latitude and index 10 is web.
            place.setId(cursor.getInt(0));
            place.setName(cursor.getString(1));
            place.setAddress(cursor.getString(2));
            place.setLatitude(cursor.getString(3));
            place.setLongitude(cursor.getString(4));
            place.setLatitudeCalc(cursor.getString(5));
            place.setLongitudeCalc(cursor.getString(6));
            place.setNotes(cursor.getString(7));
            place.setPhoneNumber(cursor.getString(8));
            place.setEmail(cursor.getString(9));
            place.setWeb(cursor.getString(10));
            places.add(place);
        }
        // The cursor is closed here, so callers get a plain list and never hold a cursor.
        cursor.close();
        return places;
    }

    /**
     * Deletes the place and its tag links; its widget rows stay and then find no place.
     */
    public void deletePlace(int id) {
        String[] args = {String.valueOf(id)};
        // Both deletes use the same id argument, one on placeid in the link table and one on _id
        // in the place table.
        database.delete(TABLE_TAGPLACE, "placeid = ?", args);
        database.delete(TABLE_PLACES, "_id = ?", args);
    }

    public Tag createTag(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        Tag tag = new Tag();
        // The insert result is cast to int and used as the tag id, so a failed insert yields a tag
        // with id -1.
        tag.setId((int) database.insert(TABLE_TAGS, null, values));
        tag.setName(name);
        return tag;
    }

    public List<Tag> getAllTags() {
        // Sorted by name, so the main screen's tag spinner lists tags alphabetically after "All".
        return cursorToTags(database.query(TABLE_TAGS, new String[]{"_id", "name"}, null, null, null, null, "name"));
    }

    public List<Tag> getAllTagbyPlace(int placeId) {
        return cursorToTags(database.query(TABLE_TAGS, new String[]{"_id", "name"},
                "_id IN (SELECT tagid FROM " + TABLE_TAGPLACE + " WHERE placeid = ?)",
                new String[]{String.valueOf(placeId)}, null, null, "name"));
    }

    private List<Tag> cursorToTags(Cursor cursor) {
        List<Tag> tags = new ArrayList<Tag>();
        while (cursor.moveToNext()) {
            Tag tag = new Tag();
            tag.setId(cursor.getInt(0));
            tag.setName(cursor.getString(1));
            tags.add(tag);
        }
        cursor.close();
        return tags;
    }

    public void createTagPlace(int tagId, int placeId) {
        ContentValues values = new ContentValues();
        values.put("tagid", tagId);
        values.put("placeid", placeId);
        // The link table has no key, so calling this twice for the same pair stores two rows;
        // deleteTagPlacebyTagandPlace removes both at once.
        database.insert(TABLE_TAGPLACE, null, values);
    }

    public void deleteTagPlacebyTagandPlace(int tagId, int placeId) {
        database.delete(TABLE_TAGPLACE, "tagid = ? AND placeid = ?",
                new String[]{String.valueOf(tagId), String.valueOf(placeId)});
    }

    /**
     * A widget that is configured again keeps only its newest row.
     */
    public void createWidget(int widgetId, int placeId, String mode) {
        ContentValues values = new ContentValues();
        values.put("widgetid", widgetId);
        values.put("placeid", placeId);
        values.put("mode", mode);
        // widgetid is the primary key, so CONFLICT_REPLACE deletes the old row before inserting
        // the new one.
        database.insertWithOnConflict(TABLE_WIDGETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null when the widget has no row.
     */
    public Widget getWidget(int widgetId) {
        Cursor cursor = database.query(TABLE_WIDGETS, new String[]{"placeid", "mode"}, "widgetid = ?",
                new String[]{String.valueOf(widgetId)}, null, null, null);
        Widget widget = null;
        // moveToFirst is false on an empty result, leaving widget null.
        if (cursor.moveToFirst()) {
            widget = new Widget(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return widget;
    }

    /**
     * Null when the widget has no row or its place is gone.
     */
    public Place getWidgetsPlace(int widgetId) {
        Widget widget = getWidget(widgetId);
        return widget == null ? null : getPlace(widget.getPlaceId());
    }

    public void deleteWidget(int widgetId) {
        database.delete(TABLE_WIDGETS, "widgetid = ?", new String[]{String.valueOf(widgetId)});
    }

    /**
     * AUTOINCREMENT on _id keeps SQLite from reusing the ids of deleted places and tags.
     */
    private static class SQLiteHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "easynavigation.db";
        private static final int DATABASE_VERSION = 1;

        SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_PLACES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, address TEXT, latitude TEXT, longitude TEXT, latitudecalc TEXT, "
                    + "longitudecalc TEXT, notes TEXT, phonenumber TEXT, email TEXT, web TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_TAGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_TAGPLACE + " (tagid INTEGER NOT NULL, placeid INTEGER NOT NULL)");
            // The primary key on widgetid is what makes createWidget replace a widget's earlier
            // row.
            db.execSQL("CREATE TABLE " + TABLE_WIDGETS + " (widgetid INTEGER PRIMARY KEY, placeid INTEGER, mode TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
