/*
 * Serializable payload of a notification: a type, an entity id and a circular reference with a
 * page.
 */
package com.altario.beacon.model;

import java.io.Serializable;

public class NotificationContent implements Serializable {
    /**
     * A fixed value, so the stream version does not follow the class's computed default.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private String entityId;
    private Circular circular;

    public String getType() {
        return type;
    }

    public String getEntityId() {
        return entityId;
    }

    public Circular getCircular() {
        return circular;
    }

    /**
     * Also Serializable, because it is written as part of the content field.
     */
    public static class Circular implements Serializable {
        private static final long serialVersionUID = 1L;

        private String circularId;
        private String pageNumber;

        public String getCircularId() {
            return circularId;
        }

        public String getPageNumber() {
            return pageNumber;
        }
    }
}
