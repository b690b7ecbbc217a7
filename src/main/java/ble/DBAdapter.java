/*
 * Wraps SQLite file lock.db at version 1 and creates only the mydevice table. Callers must call
 * open() first, because insert, upDataforTable and queryDataByMAC all use the database it sets.
 */
package ble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: table mydevice holds one row per known lock, keyed by its MAC in _id.
 */
public class DBAdapter extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    private DBAdapter(Context context) {
        super(context, "lock.db", null, 1);
    }

    public static DBAdapter init(Context context) {
        return new DBAdapter(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the primary key, so a second insert for the same MAC fails; MyBluetoothGatt
        // updates first and inserts only when no row changed. my_bind defaults to 0, so a newly
        // inserted lock counts as unbound.
        db.execSQL("CREATE TABLE mydevice (_id TEXT PRIMARY KEY, device_name TEXT, name TEXT,"
                + " device_pwd TEXT, my_bind INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        return db.insert(table, null, values);
    }

    public int upDataforTable(String table, ContentValues values, String where, String[] whereArgs) {
        // Returns the number of rows changed, which is 0 when no row matches where.
        return db.update(table, values, where, whereArgs);
    }

    public Cursor queryDataByMAC(String mac) {
        return db.query("mydevice", null, "_id =?", new String[]{mac}, null, null, null);
    }
}
