/*
 * Names one book by grade, volume, book type and exercise type; the constructor sets all four
 * public fields and nothing else.
 */
package com.pelbelor.fep.aphone.event;

/**
 * A whole book's files are downloaded.
 */
public class ResourceDownloadedEvent {
    public int gradeId;
    public int volume;
    public int bookType;
    public int exerciseType;

    public ResourceDownloadedEvent(int gradeId, int volume, int bookType, int exerciseType) {
        this.gradeId = gradeId;
        this.volume = volume;
        this.bookType = bookType;
        this.exerciseType = exerciseType;
    }
}
