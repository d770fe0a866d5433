/*
 * Gson model of one image link: the JSON keys Rel and Uri fill type and url, which are read
 * through the getters.
 */
package com.altario.scan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageLink {

    @SerializedName("Rel")
    @Expose
    private String type;

    @SerializedName("Uri")
    @Expose
    private String url;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
