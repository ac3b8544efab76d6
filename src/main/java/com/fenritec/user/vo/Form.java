package com.fenritec.user.vo;

import com.google.gson.a.a_2;

/**
 * Wraps a single Field, which starts out null.
 */
public class Form {

    @a_2
    private Field field;


    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }
}
