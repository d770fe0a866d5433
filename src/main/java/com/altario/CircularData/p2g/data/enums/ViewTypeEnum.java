package com.altario.CircularData.p2g.data.enums;

/** Display modes of a circular page. */
public enum ViewTypeEnum {
    NORMAL, MINIMIZED
}
