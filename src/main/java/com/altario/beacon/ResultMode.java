/*
 * Two result modes, INTENT and LIST, whose ordinals follow this order.
 */
package com.altario.beacon;

public enum ResultMode {
	INTENT, LIST
}
