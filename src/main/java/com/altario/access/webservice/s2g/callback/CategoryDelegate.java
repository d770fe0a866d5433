package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;

import java.util.ArrayList;

/**
 Delegate for parsing category details
 */
public interface CategoryDelegate extends AuthenticationDelegate {
	/**
	 * Interface call back
	 * @param categories (List of categories) 
	 * @param errorMessage (ErrorMessage object)
	 * @param request_id (int code)
	 */
	public void onCategories(ArrayList categories, ErrorMessage errorMessage, int request_id);

}
