package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A service a store offers, with the uri that serves it. */
@Getter
@Setter
public class MwgService implements Serializable {
    private String name;
    private String uri;
}
