/*
 * Kinds of store transition: entering a store, leaving it, leaving the outer region.
 */
package com.altario.beacon.services;

public enum TransitionType {
    TRANSITION_ENTER_STORE, TRANSITION_EXIT_STORE, TRANSITION_EXIT_OUTER_REGION
}
