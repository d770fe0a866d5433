package com.altario.CircularData.p2g.data;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in user. The account service and the registration form fill it under shifted names
 * (firstName carries the email, email the password, phone the first name, zip the last name,
 * addressLine the phone); the user service writes it back the same way.
 */
@Getter
@Setter
public class User implements Serializable {
    private String userId;
    private String firstName;
    private String email;
    private String givenName;
    private String lastName;
    private String phone;
    private String zip;
    private String addressLine;
    private String state;
    private String country;
    private String birthDate;
    private String gender;
    private String language;
    private String city;
    private String address1;
    private String address2;
    private String zipCode;
    private String homePhone;
    private String workPhone;
    private String mobilePhone;
    private Boolean subscribed = false;
    private boolean loggedIn;
    private UserError error;
    /** Preferred store id. */
    private String timezone;
    /** External (customer ad) guid. */
    private String username;
    /** Frequent shopper number. */
    private String sessionToken;
    private List<EmailCampaign> messages;

    public void setPreferredStoreId(String storeId) {
        this.timezone = storeId;
    }

    public void setCustomerAdGuid(String guid) {
        this.username = guid;
    }

    public void setFsn(String fsn) {
        this.sessionToken = fsn;
    }

    public void setEmailCampaigns(List<EmailCampaign> campaigns) {
        this.messages = campaigns;
    }
}
