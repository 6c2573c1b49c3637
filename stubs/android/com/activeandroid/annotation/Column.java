// Small working replacement of ActiveAndroid's @Column, written for this project (see ActiveAndroid.java).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A stored field of a Model. onDelete applies when the field references another Model. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    enum ForeignKeyAction {
        /**
         * ActiveAndroid also defines SET_NULL, SET_DEFAULT and RESTRICT.
         */
        CASCADE, NO_ACTION
    }
}
