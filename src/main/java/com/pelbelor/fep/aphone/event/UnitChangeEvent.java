package com.pelbelor.fep.aphone.event;

/**
 * The user chose another unit of the book.
 */
public class UnitChangeEvent {

    /**
     * A BookUnitEntity.unit_id.
     */
    public int unitId;

    public UnitChangeEvent(int unitId) {
        this.unitId = unitId;
    }
}
