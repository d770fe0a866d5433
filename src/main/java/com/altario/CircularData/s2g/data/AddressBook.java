package com.altario.CircularData.s2g.data;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** The user's addresses, with the default billing id (name) and default shipping id (type). */
@Getter
@Setter
public class AddressBook implements Serializable {
    private String name;
    private String type;
    private ArrayList<Address> addresses;

    /** The default address id, as the checkout reads it: the default shipping address. */
    public String getPrimaryAddressId() {
        return type;
    }
}
