package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A delivery district and the uri of its available dates. */
@Getter
@Setter
public class DistrictOption implements Serializable {
    private String name;
    @Setter(lombok.AccessLevel.NONE)
    private String datesAvailableUri;

    public void setDatesAvailableUri(String uri) {
        this.datesAvailableUri = uri;
    }

    public String getLink() {
        return datesAvailableUri;
    }

    /** The district as the district choice shows it. */
    @Override
    public String toString() {
        return name;
    }
}
