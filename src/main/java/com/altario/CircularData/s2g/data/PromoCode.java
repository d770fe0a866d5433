package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A promotion code offered at payment. */
@Getter
@Setter
public class PromoCode implements Serializable {
    private String code;
    private String label;
    private String description;
}
