// Small working replacement of the ActiveAndroid ORM, written for this project: only the members
// the app calls, over android.database.sqlite. Tables are made from the models' @Table/@Column
// fields on first use (Tables.java); the app's where-clauses run as written, values as parameters.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The database of the models, and its transactions. */
public final class ActiveAndroid {

    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * Opens the app's database "Application.db", with foreign keys enforced. The tables are reset
     * outside this class's lock: Tables takes its own lock first, then this one (a query still
     * running in the background must not deadlock a new initialize).
     */
    public static void initialize(Context context) {
        open(context);
        Tables.reset();
    }

    private static synchronized void open(Context context) {
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "Application.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            // onCreate and onUpgrade are empty in this stub, so tables are made on first use.
            // ActiveAndroid's own helper creates every model's table on create and runs migration
            // scripts on upgrade.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
