/*
 * Serializable circular record holding an id, run date, title, file URL and image URL, each filled
 * through its setter.
 */
package com.altario.CircularData.p2g.data;

import java.io.Serializable;

public class Circular implements Serializable {

    private String id;
    /**
     * Kept as the same RunDate object passed to setRunDate. For a Circular to serialize, it must
     * itself be serializable.
     */
    private RunDate runDate;
    private String title;
    private String fileUrl;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public void setRunDate(RunDate runDate) {
        this.runDate = runDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RunDate getRunDate() {
        return runDate;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
