// Small working replacement of ActiveAndroid's Model, written for this project (see ActiveAndroid.java).
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

/** A row of a @Table class: its implicit Id, save, delete and the rows that point at it. */
public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row the first time, updates it afterwards; returns its Id. */
    public final Long save() {
        SQLiteDatabase db = Tables.open(getClass());
        String table = Tables.name(getClass());
        if (mId == null) {
            // insertOrThrow throws when an insert fails. ActiveAndroid's save uses insert, which
            // stores -1 as the Id instead.
            mId = db.insertOrThrow(table, null, Tables.values(this));
        } else {
            db.update(table, Tables.values(this), "Id = ?", new String[]{mId.toString()});
        }
        Tables.remember(this);
        return mId;
    }

    public final void delete() {
        Tables.open(getClass()).delete(Tables.name(getClass()), "Id = ?", new String[]{mId.toString()});
        Tables.forget(this);
    }

    /** The rows of type whose column foreignKey holds this row's Id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Tables.name(type) + "." + foreignKey + " = ?", getId()).execute();
    }
}
