package com.altario.CircularData.p2g.data;


import lombok.Getter;
import lombok.Setter;

/** A fuel reward offer shown in the rewards header. */
@Getter
@Setter
public class FuelReward {
    private String title;
    private String description;
    private String code;
    private String expiration;
    private String value;
    private String type;
    private String imageUrl;
    private String terms;
}
