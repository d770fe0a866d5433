package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.CartSubstitutions;
import com.altario.CircularData.s2g.data.CartSummary;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.CircularData.s2g.data.ShoppingCart;

/**
 Delegate for the cart requests
 */
public interface CartDelegate extends AuthenticationDelegate {

	public void onCartLoaded(ShoppingCart cart, ErrorMessage errorMessage, int code, Boolean isListModified);

	public void onCartSummaryResult(CartSummary summary, ErrorMessage errorMessage, int code, Boolean isListModified);

	public void onProductAdded(Product product, ErrorMessage message, int code);

	public void onProductUpdated(Product product, ErrorMessage message, int code);

	/** Result of deleting an item (204 on success). */
	public void onProductAddResult(Product product, ErrorMessage message, int code);

	/** Result of emptying the cart (204 on success). */
	public void onCartClearError(ErrorMessage message, int code);

	public void onNoteReceived(String note, ErrorMessage errorMessage, int code);

	public void onCommentsResult(ErrorMessage message, int code);

	public void onSubstitutionsResult(CartSubstitutions result, ErrorMessage errorMessage, int code);

	/** Result of updating the substitutions (204 on success). */
	public void onCheckoutError(ErrorMessage message, int code);
}
