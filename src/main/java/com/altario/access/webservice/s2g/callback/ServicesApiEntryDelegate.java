package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;

import java.util.HashMap;

/**
 * The ServicesApiEntryDelegate is an interface for returning the services api
 * entry data associated with a web response
 *
 */
public interface ServicesApiEntryDelegate extends AuthenticationDelegate
{
    /**
     * interface call back
     * @param servicesApiEntry (mapped entry data)
     * @param errorMessage (error message)
     * @param request_id (int code)
     */
    public void onServicesEntry(HashMap servicesApiEntry, ErrorMessage errorMessage, int request_id);
    
}
