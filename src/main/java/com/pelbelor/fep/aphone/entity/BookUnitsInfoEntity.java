package com.pelbelor.fep.aphone.entity;

import java.util.ArrayList;

/**
 * The units of a book, as request 117 returns them.
 */
public class BookUnitsInfoEntity {

    /**
     * An object field, so it is null rather than empty when unset.
     */
    public ArrayList<BookUnitEntity> unit_data;
}
