/*
 * Wraps one Field in an @Expose field, so a Gson that skips unexposed fields still maps it.
 */
package com.fenritec.user.vo;

import com.google.gson.annotations.Expose;

public class Form {

    @Expose
    private Field field;


    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }
}
