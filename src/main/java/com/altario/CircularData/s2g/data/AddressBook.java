package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** The user's addresses of one type. */
@Getter
@Setter
public class AddressBook implements Serializable {
    private String name;
    private String type;
    private ArrayList<Address> addresses;
    private String primaryAddressId;
}
