/*
 * Carries the load status of one book, named by grade, volume, book type and exercise type,
 * together with a progress value; the constructor sets every public field.
 */
package com.pelbelor.fep.aphone.event;

/**
 * Progress of loading one book's data (BookDataLoader).
 */
public class BookDownloadEvent {

    public enum BookDownloadState {
        LOADING, FAILURE, NO_DATA, UPDATE, SUCCESS
    }

    public int gradeId;
    public int volume;
    public int bookType;
    public int exerciseType;
    public BookDownloadState state;
    public int progress;

    public BookDownloadEvent(int gradeId, int volume, int bookType, int exerciseType, BookDownloadState state, int progress) {
        this.gradeId = gradeId;
        this.volume = volume;
        this.bookType = bookType;
        this.exerciseType = exerciseType;
        this.state = state;
        this.progress = progress;
    }
}
