/*
 * Club record with an id, group id, name, description, code, an untyped element list, and an
 * enrollment string with a numeric status derived from it.
 */
package com.altario.CircularData.p2g.data;

import java.util.List;

public class Club {

    private List elements;
    private int clubId;
    private int groupId;
    private String name;
    private String description;
    private String code;
    private String enrollment;
    private int enrollmentStatus;

    public int getClubId() {
        return clubId;
    }

    public void setClubId(int clubId) {
        this.clubId = clubId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setElements(List elements) {
        this.elements = elements;
    }

    public String getName() {
        return name;
    }

    public void setEnrollmentStatus(int enrollmentStatus) {
        this.enrollmentStatus = enrollmentStatus;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Maps the enrollment text to a status before storing it: "NotEnrolled" gives 0, "Enrolled"
     * gives 1 and anything else gives 2. Matching is case-sensitive, so "enrolled" gives 2, and
     * null throws NullPointerException at the first equals.
     */
    public void setEnrollment(String enrollment) {
        if(enrollment.equals("NotEnrolled"))
            setEnrollmentStatus(0);
        else if(enrollment.equals("Enrolled"))
            setEnrollmentStatus(1);
        else
            setEnrollmentStatus(2);
        this.enrollment = enrollment;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getEnrollmentStatus() {
        return enrollmentStatus;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List getElements() {
        return elements;
    }

    public String getCode() {
        return code;
    }
}
