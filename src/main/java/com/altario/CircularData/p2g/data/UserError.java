package com.altario.CircularData.p2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Error the user service answered with: its code and the description shown to the user. */
@Setter
public class UserError implements Serializable {
    @Getter
    private String code;
    private String description;

    public String getMessage() {
        return description;
    }
}
