package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * A course catalog (one route of levels), as request 221 returns it.
 */
public class CourseCatalogEntity implements Serializable {

    /**
     * Shared with CourseResourceEntity.catalog_id and CatalogStudyStatusEvent.catalogId.
     */
    public int catalog_id;

    // 课程类型，决定购买权限码
    public int course_type;

    // 1 免费
    public int lock;

    public String catalog_en_text;

    // 0 未学 1 学习中 2 已完成
    public int study_status;
}
