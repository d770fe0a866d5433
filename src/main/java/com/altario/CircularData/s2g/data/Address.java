package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A delivery or billing address. The address book and the add-address screen keep the first and last name in line1 and
 * line2, the street lines in city, state and zip, the city in country, the region in phone, the postal code in company,
 * the phones in contactName and notes (mobile flags in primary and billing) and the instructions in alias; the checkout
 * reads some of them under their own names below.
 */
@Getter
@Setter
public class Address implements Serializable {
    private String nickname;
    private String alias;
    private String contactName;
    private String company;
    private String line1;
    private String line2;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String phone;
    private String fax;
    private String notes;
    private boolean primary;
    private boolean billing;

    public String getFirstName() {
        return line1;
    }

    public String getLastName() {
        return line2;
    }

    public String getPhone1() {
        return contactName;
    }

    public boolean isPhone1Mobile() {
        return primary;
    }

    public String getPhone2() {
        return notes;
    }

    public boolean isPhone2Mobile() {
        return billing;
    }

    public String getInstructions() {
        return alias;
    }

    public boolean isEmpty() {
        return line1 == null && line2 == null && city == null && state == null && zip == null;
    }
}
