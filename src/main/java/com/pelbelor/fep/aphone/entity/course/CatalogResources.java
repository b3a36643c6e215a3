package com.pelbelor.fep.aphone.entity.course;

import java.util.List;

/**
 * A catalog's levels and the state of its treasure box (request 231).
 */
public class CatalogResources {

    /**
     * The catalog's treasure box state, sent with its levels by request 231.
     */
    public int box_status;

    public List<CourseResourceEntity> catalog_resource_list;
}
