// Small working replacement of ActiveAndroid's Select, written for this project (see ActiveAndroid.java).
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Select().from(X.class): a query on the table of X. */
public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
