package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/** Whether a cart allows substitutions, with the service's message and per-item choices. */
@Getter
@Setter
public class CartSubstitutions implements Serializable {
    private boolean allowed;
    private Boolean enabled = false;
    private String message;
    private HashMap substitutions;
}
