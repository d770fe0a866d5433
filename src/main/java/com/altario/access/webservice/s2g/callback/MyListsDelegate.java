package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;

import java.util.ArrayList;

/**
 Delegate for parsing a customer's list details
 */
public interface MyListsDelegate extends AuthenticationDelegate {
	/**
	 * Interface call back
	 * @param myLists (List of list)
	 * @param errorMessage (an ErrorMessage object for failed responses)
	 * @param request_id (int code)
	 */
	public void onMyLists(ArrayList myLists, ErrorMessage errorMessage, int request_id);

}
