// Small working replacement of ActiveAndroid's table mapping, written for this project (see ActiveAndroid.java).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps a Model class to its table: each @Column field (inherited and private ones too) whose type
 * has a mapping is a column; a field of another type (e.g. a HashMap) is not stored. Dates are
 * stored as milliseconds, booleans as 0/1, a Model reference as the referenced row's Id. As in
 * ActiveAndroid, a row read twice gives the same instance while it stays in the cache.
 */
public final class Tables {

    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();
    private static final Set<Class<?>> CREATED = new HashSet<Class<?>>();
    private static final LruCache<String, Model> CACHE = new LruCache<String, Model>(1024);

    private Tables() {
    }

    static synchronized void reset() {
        CREATED.clear();
        CACHE.evictAll();
    }

    public static String name(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * Only these types get a column in this stub. ActiveAndroid also stores other types, such as
     * short, char, byte[] and enums.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || t == Date.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return null;
    }

    private static synchronized List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class) && sqlType(f.getType()) != null) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    /** The database, with the table of type (and of the tables it references) created. */
    static synchronized SQLiteDatabase open(Class<?> type) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (!CREATED.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name(type)
                    + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                Column column = f.getAnnotation(Column.class);
                sql.append(", ").append(column.name()).append(' ').append(sqlType(f.getType()));
                if (Model.class.isAssignableFrom(f.getType())) {
                    open(f.getType());
                    sql.append(" REFERENCES ").append(name(f.getType())).append("(Id) ON DELETE ")
                            .append(column.onDelete().name().replace('_', ' '));
                }
            }
            db.execSQL(sql.append(')').toString());
            CREATED.add(type);
        }
        return db;
    }

    /** A value as SQLite stores it. */
    private static Object toSql(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        return value;
    }

    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        for (Field f : columns(model.getClass())) {
            String name = f.getAnnotation(Column.class).name();
            Object value;
            try {
                value = toSql(f.get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(name, ((Number) value).doubleValue());
            } else {
                values.put(name, ((Number) value).longValue());
            }
        }
        return values;
    }

    private static String key(Class<?> type, long id) {
        return name(type) + "@" + id;
    }

    static void remember(Model model) {
        CACHE.put(key(model.getClass(), model.getId()), model);
    }

    static void forget(Model model) {
        CACHE.remove(key(model.getClass(), model.getId()));
    }

    /** Runs SELECT * FROM the table of type with the given clauses; args are bound as parameters. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> query(Class<? extends Model> type, String where, String orderBy,
                                                  String limit, Object... args) {
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = toSql(args[i]).toString();
        }
        Cursor cursor = open(type).query(name(type), null, where, selectionArgs, null, null, orderBy, limit);
        try {
            List<T> rows = new ArrayList<T>();
            while (cursor.moveToNext()) {
                rows.add((T) read(type, cursor));
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    /**
     * The row under the cursor, as the cached instance of that row (its columns read again) or a
     * new one. A referenced row is taken from the cache as it is, else read.
     */
    private static Model read(Class<? extends Model> type, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            Model model = CACHE.get(key(type, id));
            if (model == null) {
                model = type.getDeclaredConstructor().newInstance();
                Field mId = Model.class.getDeclaredField("mId");
                mId.setAccessible(true);
                mId.set(model, id);
            }
            for (Field f : columns(type)) {
                int i = cursor.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
                Class<?> t = f.getType();
                Object value;
                if (cursor.isNull(i)) {
                    if (t.isPrimitive()) {
                        continue;
                    }
                    value = null;
                } else if (t == String.class) {
                    value = cursor.getString(i);
                } else if (t == int.class || t == Integer.class) {
                    value = cursor.getInt(i);
                } else if (t == long.class || t == Long.class) {
                    value = cursor.getLong(i);
                } else if (t == boolean.class || t == Boolean.class) {
                    value = cursor.getInt(i) != 0;
                } else if (t == float.class || t == Float.class) {
                    value = cursor.getFloat(i);
                } else if (t == double.class || t == Double.class) {
                    value = cursor.getDouble(i);
                } else if (t == Date.class) {
                    value = new Date(cursor.getLong(i));
                } else {
                    value = CACHE.get(key(t, cursor.getLong(i)));
                    if (value == null) {
                        List<Model> referenced = query(t.asSubclass(Model.class), "Id = ?", null, "1", cursor.getLong(i));
                        value = referenced.isEmpty() ? null : referenced.get(0);
                    }
                }
                f.set(model, value);
            }
            remember(model);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
