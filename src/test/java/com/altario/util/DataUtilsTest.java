package com.altario.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 401 replay finds the web-service method to call again by the name getCallerMethodName(2) gives. */
public class DataUtilsTest {

    private String loadCart() {
        return DataUtils.getCallerMethodName(2);
    }

    @Test
    public void callerMethodNameIsTheMethodThatAsks() {
        assertEquals("loadCart", loadCart());
    }
}
