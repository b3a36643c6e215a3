package com.pelbelor.fep.aphone.event;

/**
 * An option picked in OptionPickerDialog: type 1 an edition (PublishExerciseEntity), type 2 an
 * exercise book (PublishExerciseEntity.ExerciseBookInfo).
 */
public class OptionSelectedEvent {
    public int type;
    /**
     * Cast by type: 1 to PublishExerciseEntity, 2 to PublishExerciseEntity.ExerciseBookInfo.
     */
    public Object data;

    public OptionSelectedEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
