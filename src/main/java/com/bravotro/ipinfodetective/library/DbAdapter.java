/*
 * Wraps an SQLite file "history.db" that is shipped as an asset and copied into the app's
 * databases directory on first use, plus a history table mapping IP strings to a last-seen
 * timestamp. Constructing a DbAdapter builds a DatabaseHelper, whose constructor checks for the
 * file and copies the asset if it can't be opened. Callers must then call open() before querying;
 * the opened flag gates most methods, and close() resets it. Static fields hold the resolved path,
 * a cached "file exists" result and a creation-success flag shared by all instances in the
 * process.
 */
package com.bravotro.ipinfodetective.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbAdapter {

    // DB Init Info
    static String packageName = "";
    /**
     * Set by the DatabaseHelper constructor to the files directory's parent plus "/databases/";
     * empty until the first adapter is built.
     */
    static String DATABASE_PATH = "";
    static String DATABASE_NAME = "history.db".intern();

    // Table Name
    protected static final String DATABASE_TABLE_HISTORY = "history".intern();

    // Table Fields Names
    protected static final String HYSTORY_ID = "_id".intern();
    protected static final String HYSTORY_DATE = "date".intern();
    protected static final String HYSTORY_IP = "ip".intern();

    /**
     * Once true, checkDataBase() trusts it and skips the disk check for every later helper.
     */
    private static boolean sbDatabaseExists = false;
    /**
     * Public status read elsewhere: true after the constructor unless creation or the asset copy
     * threw.
     */
    public static boolean isDatabaseCreated = false;

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private boolean opened = false;

    protected DbAdapter(Context ctx) {
        mCtx = ctx;
        mDbHelper = new DatabaseHelper(mCtx);
    }

    protected DbAdapter open() throws SQLException {
        if (!opened)
            mDb = mDbHelper.getWritableDatabase();

        opened = true;
        queryDbEx2("PRAGMA synchronous=OFF;");
        return this;
    }

    /**
     * Closing the helper closes the database; a later open() obtains a fresh handle because opened
     * is reset.
     */
    protected void close() {
        if (opened)
            mDbHelper.close();

        opened = false;
    }

    public void vacuumDb() {
        mDb.execSQL("VACUUM");
    }

    /**
     * Usual order is beginTransaction, the writes, setTransactionSuccessful, then endTransaction;
     * ending without marking success rolls the writes back.
     */
    protected void beginTransaction() {
        if (opened)
            mDb.beginTransaction();
    }

    protected void endTransaction() {
        if (opened)
            mDb.endTransaction();
    }

    protected void setTransactionSuccessful() {
        if (opened)
            mDb.setTransactionSuccessful();
    }

    /**
     * Returns false both when the adapter isn't open and when SQLite rejects the statement, so
     * callers can't tell those cases apart.
     */
    protected boolean queryDbEx2(String sql) {
        //Ignore error for "PRAGMA..." command
        boolean transOK = true;
        if (opened) {
            try {
                mDb.execSQL(sql);
            } catch (SQLiteException e) {
                transOK = false;
            }
        } else
            transOK = false;

        return transOK;
    }

    /**
     * Returns a cursor already positioned on the first row, or null when not open or when the
     * query throws; the caller must close a non-null cursor.
     */
    protected Cursor queryDb(String sql) {
        Cursor c = null;
        if (opened) {
            try {
                c = mDb.rawQuery(sql, null);
                c.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c;
    }

    protected Cursor queryDb(String sql, String[] value) {
        Cursor cursor = null;
        if (opened) {
            try {
                cursor = mDb.rawQuery(sql, value);
                cursor.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }


    /**
     * Insert-or-update keyed on the IP text: a known IP gets only its date refreshed, a new one
     * gets a row with the current time in milliseconds. Returns false only when the lookup cursor
     * is null, e.g. before open().
     */
    protected boolean saveIPHistory(String ip) {
        boolean saved = true;
        String sql = "select * from " + DATABASE_TABLE_HISTORY + " where " + HYSTORY_IP + "=?";
        Cursor c = queryDb(sql, new String[]{ip});
        if (c != null) {
            if (c.getCount() > 0) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(HYSTORY_DATE, System.currentTimeMillis());
                // Updates every row matching the IP, so any duplicates all get the same new date.
                mDb.update(DATABASE_TABLE_HISTORY, initialValues,HYSTORY_IP + "=?", new String[]{ip});
            } else {
                ContentValues initialValues = new ContentValues();
                initialValues.put(HYSTORY_IP, ip);
                initialValues.put(HYSTORY_DATE, System.currentTimeMillis());
                mDb.insert(DATABASE_TABLE_HISTORY, null, initialValues);
            }
            c.close();
        } else saved = false;

        return saved;
    }

    protected void clearHistory(){
        // Null where clause deletes all rows; like vacuumDb(), this uses mDb directly without
        // checking opened.
        mDb.delete(DATABASE_TABLE_HISTORY, null, null);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
            packageName = context.getPackageName();
            // Builds the path by hand so checkDataBase() and copyDataBase() can address the file
            // before SQLiteOpenHelper has opened it.
            DATABASE_PATH = context.getFilesDir().getParentFile().getPath() + "/databases/".intern();
            isDatabaseCreated = true;
            try {
                createDataBase();
            } catch (IOException e) {
                //ERROR DB intialization Failed
                isDatabaseCreated = false;
                e.printStackTrace();
            }
        }

        /**
         * If the file opens, the copy is skipped; otherwise getReadableDatabase() first creates
         * the databases directory and an empty file, which the asset then overwrites.
         */
        private void createDataBase() throws IOException {
            boolean dbExist = checkDataBase();
            sbDatabaseExists = dbExist;

            if (dbExist)
                isDatabaseCreated = true;
            else {
                this.getReadableDatabase();
                try {
                    copyDataBase();
                } catch (IOException e) {
                    isDatabaseCreated = false;
                    this.close();
                }
                this.close();
            }
        }

        /**
         * Opens read-only purely as an existence test and closes the handle at once; an
         * SQLiteException means the file is missing or unreadable.
         */
        private boolean checkDataBase() {
            boolean checkDB = false;

            if (sbDatabaseExists)
                checkDB = sbDatabaseExists;
            else {
                SQLiteDatabase checkDb = null;
                try {
                    checkDb = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (SQLiteException e) {
                    //database does't exist
                }
                if (checkDb != null)
                    checkDb.close();
                checkDB = checkDb != null ? true : false;
            }
            return checkDB;
        }

        /**
         * Streams the asset in 1024-byte chunks over the just-created file; read() returns -1 at
         * end of stream, which ends the loop.
         */
        private void copyDataBase() throws IOException {
            InputStream myInput = mCtx.getAssets().open(DATABASE_NAME);

            // Path to the just created empty db
            String outFileName = DATABASE_PATH + DATABASE_NAME;

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from inputfile to outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

        /**
         * Left empty because the schema comes from the copied asset, and version 1 never triggers
         * an upgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
