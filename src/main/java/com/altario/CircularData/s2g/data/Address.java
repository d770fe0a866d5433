package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A delivery or billing address. */
@Getter
@Setter
public class Address implements Serializable {
    private String nickname;
    private String alias;
    private String firstName;
    private String lastName;
    private String contactName;
    private String company;
    private String line1;
    private String line2;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String phone;
    private String phone1;
    private String phone2;
    private boolean phone1Mobile;
    private boolean phone2Mobile;
    private String fax;
    private String notes;
    private String instructions;
    private boolean primary;
    private boolean billing;

    public boolean isEmpty() {
        return line1 == null && line2 == null && city == null && state == null && zip == null;
    }
}
