package com.pelbelor.fep.aphone.entity.question;

import com.pelbelor.fep.aphone.constant.PaperType;

import java.io.Serializable;

/**
 * A test paper to open: its kind, the id it belongs to (a homework, a unit) and a number that
 * goes with it (a homework's score, a unit's paper id).
 */
public class PaperEntity implements Serializable {

    public PaperType type;

    public int id;

    public int value;

    public PaperEntity(PaperType type, int id, int value) {
        this.type = type;
        this.id = id;
        this.value = value;
    }
}
