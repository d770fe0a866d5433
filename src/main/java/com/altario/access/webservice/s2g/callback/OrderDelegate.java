package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Order;

/**
 Delegate for the order requests
 */
public interface OrderDelegate extends AuthenticationDelegate {

	/** An order placed (201). */
	public void onOrder(Order order, ErrorMessage e, int statusCode);

	/** The details of an order (200). */
	public void onOrderSummary(Order order, ErrorMessage e, int statusCode);

	/** An order cancelled (204). */
	public void onCancel(String message, ErrorMessage e, int statusCode);
}
