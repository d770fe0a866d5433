package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;

import java.util.Map;

/**
 Delegate for parsing a customer session after signing in
 */
public interface AuthorizationDelegate extends AuthenticationDelegate {
	/**
	 * Interface call back
	 * @param customerToken (Map)
	 * @param needsAddress boolean
	 * @param needsBillingAddress boolean
	 * @param needsPayment boolean
	 * @param errorMessage (for fail response) ErrorMessage object
	 * @param request_id int code
	 */
	public void onAuthorized(Map customerToken, boolean needsAddress,
	                         boolean needsBillingAddress, boolean needsPayment, ErrorMessage errorMessage, int request_id);
	/**
	 * Interface call back 
	 * @param errorMessage (ErrorMessage object)
	 * @param request_id (int code)
	 */
	public void onAuthorizationError(ErrorMessage errorMessage, int request_id);

}
