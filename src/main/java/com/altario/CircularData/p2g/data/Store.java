package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A store as the store services send it. The parsers fill the fields under shifted names (street
 * holds the pseudo store id, phone the address line, state the city, zip the state, email the
 * postal code, country the phone number, city the store id, storeId the chain id); the database
 * keeps that pairing, and the named getters below read the values by their meaning.
 */
@Getter
@Setter
public class Store implements Serializable {
    private String storeId;
    private String city;
    private String street;
    private String name;
    private String phone;
    private String state;
    private String zip;
    private String email;
    private String country;
    private String hours;
    private String imageUrl;
    private String description;
    private String message;
    private double distance;
    private double latitude;
    private double longitude;
    private Boolean open = false;
    private Boolean pickupAvailable = false;
    private List<MwgService> departments;
    private List<String> items;

    public String getPseudoStoreId() {
        return street;
    }

    public String getAddress() {
        return phone;
    }

    public String getPhoneNumber() {
        return country;
    }

    public String getZipCode() {
        return email;
    }

    /** The Shop2Gro service marks the store open for online shopping. */
    public boolean isS2GEnabled() {
        return open != null && open;
    }

    /** The sister store's pseudo id is kept in imageUrl (sister_pseudo_id). */
    public boolean hasSisterStore() {
        return imageUrl != null && imageUrl.length() > 0;
    }
}
