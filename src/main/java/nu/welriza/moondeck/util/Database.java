/*
 * Keeps contacts in a single-table local SQLite database opened through SQLiteOpenHelper.
 * readable_db and writable_db open a fresh helper on each call and return null if opening fails.
 * Every caller here therefore checks for null and closes the database itself. ContactsTable builds
 * the schema, upserts and deletes rows inside transactions, and then calls notifyChange on its
 * content URI. Cursors from contacts() are registered on that same URI. Single lookups return one
 * Contact or null.
 */
package nu.welriza.moondeck.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.contacts.Contact;

public class Database {
    /**
     * Passed to the helper as the schema version; onUpgrade is empty, so raising this alters no
     * existing table.
     */
    private static final int VERSION = 1;

    public static SQLiteDatabase readable_db() {
        SQLiteDatabase db = null;

        try {
            // An SQLException while opening is logged and becomes a null return.
            db = new Helper().getReadableDatabase();
        } catch (SQLException e) { Log.w(e); }

        return db;
    }

    public static SQLiteDatabase writable_db() {
        SQLiteDatabase db = null;

        try {
            db = new Helper().getWritableDatabase();
        } catch (SQLException e) { Log.w(e); }

        return db;
    }

    public static class Helper extends SQLiteOpenHelper {


        public Helper() {
            super(App.context(), "moondeck.db", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Called by SQLiteOpenHelper only when the database file has no schema yet.
            ContactsTable.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    }

    public static class ContactsTable {
        public static final String NAME = "contacts";

        public static final String ID = "_id";
        public static final String UID = "uid";
        public static final String TYPE = "type";
        public static final String DISPLAY_NAME = "display_name";
        public static final String AVATAR_URL = "avatar_url";
        public static final String OLD_AVATAR_URL = "old_avatar_url";
        public static final String JSON = "json";

        /**
         * The order here fixes the indexes contact() reads: 1 uid, 2 type, 3 display name, 4
         * avatar URL, 5 json. old_avatar_url is not included.
         */
        public static final String[] PROJECTION = {ID, UID, TYPE, DISPLAY_NAME, AVATAR_URL, JSON };

        /**
         * Serves as the key for notifyChange and setNotificationUri, pairing writers with
         * observing cursors.
         */
        public static final Uri uri = Uri.parse("moondeck://content/" + NAME);

        public static void create(SQLiteDatabase db) {
            db.execSQL("create table " + NAME + " (" + ID + " integer primary key autoincrement, " + UID + " string, " +
                TYPE + " integer, " + DISPLAY_NAME + " string, " + AVATAR_URL +
                " string, " + JSON + " string, " + OLD_AVATAR_URL + " string );");

                    // SQLite fires this trigger whenever avatar_url appears in an UPDATE, even if
                    // the value is unchanged. It copies the previous avatar_url into
                    // old_avatar_url of that row. values() always sets avatar_url, so every upsert
                    // of an existing row refreshes old_avatar_url.
                    db.execSQL("create trigger avatar_refresh after update of " + AVATAR_URL + " on " + NAME + " begin update " + NAME + " set " +
                        OLD_AVATAR_URL + " = old." + AVATAR_URL + " where rowid = new.rowid; end;");
        }

        /**
         * _id and old_avatar_url are left out; autoincrement and the trigger fill them.
         */
        private static ContentValues values(Contact c) {
            ContentValues values = new ContentValues();

            values.put(UID, c.uid);
            values.put(TYPE, c.type);
            values.put(DISPLAY_NAME, c.name);
            values.put(AVATAR_URL, c.avatar_url);
            values.put(JSON, c.json);

            return values;
        }

        private static void insert_or_update(Contact contact, SQLiteDatabase db) {
            ContentValues values = values(contact);

            // A row's identity is the pair (uid, type), so one uid under two types is two
            // contacts.
            String[] id = {contact.uid, String.valueOf(contact.type)};

            // Updates first and inserts only when no row matched. If several rows share the pair,
            // all of them are updated.
            if (db.update(NAME, values, UID + " = ? AND " + TYPE + " = ?", id) == 0) {
                db.insert(NAME, null, values);
            }
        }

        public static void add(Contact contact) {
            if (contact != null) {
                SQLiteDatabase db = writable_db();

                if (db != null) {
                    db.beginTransaction();
                    try {
                        insert_or_update(contact, db);
                        db.setTransactionSuccessful();
                        App.context().getContentResolver().notifyChange(uri, null);
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        }

        /**
         * The whole list goes in one transaction. If any step throws, endTransaction runs without
         * success being set, so no contact from the list is kept.
         */
        public static void add(List<Contact> contacts) {
            if (contacts != null) {
                SQLiteDatabase db = writable_db();

                if (db != null) {
                    db.beginTransaction();
                    try {
                        for (Contact contact : contacts)
                            insert_or_update(contact, db);
                        db.setTransactionSuccessful();
                        App.context().getContentResolver().notifyChange(uri, null);
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        }

        public static Contact contact_uid(int type, String uid) {
            String[] args = {String.valueOf(type), uid};

            return contact(TYPE + " = ? AND " + UID + " = ?", args, null, null, null);
        }

        /**
         * Matches by display name. When several rows share it, the first row the query returns is
         * used.
         */
        public static Contact contact(int type, String name) {
            String[] args = {String.valueOf(type), name};

            return contact(TYPE + " = ? AND " + DISPLAY_NAME + " = ?", args, null, null, null);
        }


        public static Contact contact(int id) {
            String[] args = {String.valueOf(id)};

            return contact(ID + " = ?", args, null, null, null);
        }

        /**
         * Runs the query and copies only the first row into a new Contact. It returns null when
         * nothing matched or the database could not be opened. The cursor and database are closed
         * before returning.
         */
        private static Contact contact(String where, String[] args, String group_by, String having, String order_by) {
            Contact c = null;

            SQLiteDatabase db = readable_db();
            if (db != null) {
                Cursor cr = db.query(NAME, PROJECTION,  where, args, group_by, having, order_by);
                if (cr.getCount() > 0) {
                    cr.moveToFirst();

                    c = new Contact();

                    c.uid = cr.getString(1);
                    c.type = cr.getInt(2);
                    c.name = cr.getString(3);
                    c.avatar_url = cr.getString(4);
                    c.json = cr.getString(5);
                }
                cr.close();
                db.close();
            }

            return c;
        }

        public static Cursor contacts(SQLiteDatabase db, String where, String[] columns) {
            // where is raw SQL with no bound arguments. upper() sorts names case-insensitively.
            Cursor cr = db.query(NAME, columns, where, null, null, null, "upper(" +  DISPLAY_NAME + ")");
            // notifyChange from add or remove then reaches this cursor. The caller owns both the
            // cursor and db and must close them.
            cr.setNotificationUri(App.context().getContentResolver(), uri);

            return cr;
        }

        public static Cursor contacts(SQLiteDatabase db, ArrayList<Integer> types, String[] columns) {
            String where = null;

            // Null or empty types means no filter. Example: types [1, 3] gives the clause type in
            // (1,3).
            if (types != null) {
                if (types.size() > 0) {
                    where = TYPE + " in (" + TextUtils.join(",", types) + ")";
                }
            }

            return contacts(db, where, columns);
        }

        public static void remove(int type , String uid) {
            SQLiteDatabase db = writable_db();

            if (db != null) {
                db.beginTransaction();
                try {
                    String[] args = {String.valueOf(type), uid};
                    // Deletes every row with this type and uid; zero matches is not an error.
                    db.delete(NAME, TYPE + " = ? AND " + UID + " = ?", args);
                    db.setTransactionSuccessful();
                    App.context().getContentResolver().notifyChange(uri, null);
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }
}
