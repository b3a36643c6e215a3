package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * The user's choice of book: grade, volume, edition and exercise book.
 */
public class UserBookInfoEntity implements Serializable {

    public int grade;

    public int volume;

    /**
     * businessId and exerciseType are ids; the *Name fields are their text.
     */
    public int businessId;

    public String businessName;

    public int exerciseType;

    public String exerciseName;
}
