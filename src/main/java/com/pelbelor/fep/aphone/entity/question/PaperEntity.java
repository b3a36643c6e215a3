package com.pelbelor.fep.aphone.entity.question;

import com.pelbelor.fep.aphone.constant.PaperType;

import java.io.Serializable;

/**
 * A test paper to open: its kind, the id of what it tests (unit, homework) and a value of that kind
 * (the paper's id, a score, or 0).
 */
public class PaperEntity implements Serializable {
    public PaperType type;
    public int id;
    /**
     * Its meaning depends on type: the paper's id, a score, or 0.
     */
    public int value;

    public PaperEntity(PaperType type, int id, int value) {
        this.type = type;
        this.id = id;
        this.value = value;
    }
}
