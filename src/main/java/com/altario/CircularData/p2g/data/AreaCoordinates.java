package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Rectangle of an item on a circular page, in page pixels. */
@Getter
@Setter
public class AreaCoordinates implements Serializable {
    private int left;
    private int top;
    private int right;
    private int bottom;
}
