// Small working replacement of ActiveAndroid's From, written for this project (see ActiveAndroid.java).
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Tables;

import java.util.List;

/** A SELECT on one table: the where-clause runs as written, its values are bound as parameters. */
public final class From {

    private final Class<? extends Model> table;
    private String where;
    private Object[] args = new Object[0];
    private String orderBy;

    From(Class<? extends Model> table) {
        this.table = table;
    }

    /**
     * A second call replaces clause and args; ActiveAndroid's From ANDs the clauses and keeps
     * every arg.
     */
    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return Tables.query(table, where, orderBy, null, args);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = Tables.query(table, where, orderBy, "1", args);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
