package com.pelbelor.fep.aphone.event;

/**
 * A catalog's study status changed (0 new, 1 started, 2 done).
 */
public class CatalogStudyStatusEvent {
    public int catalogId;
    /**
     * Same values as CourseCatalogEntity.study_status: 0, 1 or 2.
     */
    public int studyStatus;

    public CatalogStudyStatusEvent(int catalogId, int studyStatus) {
        this.catalogId = catalogId;
        this.studyStatus = studyStatus;
    }
}
