/*
 * Gson adapter, registered by BeaconSuccessListener, that builds a Beacon from the object nested
 * in the response rather than from the whole response.
 */
package com.altario.beacon.access.parsers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.altario.beacon.model.Beacon;

import java.lang.reflect.Type;

/**
 * Reads the beacon from the "beacon" member of the response.
 */
public class BeaconResponseDeserializer implements JsonDeserializer<Beacon> {

    @Override
    public Beacon deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // For a body shaped {"beacon": {...}}, only the inner object reaches Beacon.Builder and
        // the outer members are ignored.
        JsonObject jsonObject = json.getAsJsonObject().get("beacon").getAsJsonObject();
        return new Beacon.Builder(jsonObject).build();
    }
}
