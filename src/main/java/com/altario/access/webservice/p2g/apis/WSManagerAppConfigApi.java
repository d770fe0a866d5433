package com.altario.access.webservice.p2g.apis;

import com.android.volley.Request.Method;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.VolleyJsonObjectRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;

/**
 * Fetches the application configuration through the Volley request manager.
 */
public final class WSManagerAppConfigApi
{
	private static WSManagerAppConfigApi instance;

	public static WSManagerAppConfigApi getInstance()
	{
		if (instance == null)
		{
			instance = new WSManagerAppConfigApi();
		}

		return instance;
	}

	private WSManagerAppConfigApi() {
	}

	public void fetchAppConfig(String applicationname, final WSCompletionHandler completionHandler) 
	{
		// The application name is appended directly with no separator or encoding, e.g. a setting
		// ending in "config/" plus "shop" gives "config/shop".
		StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getRetailerSetting("AppConfigServiceURL"));
		url.append(applicationname);

		// Success is handled by WSManagerAppConfigApi$1 and failures by WSManagerAppConfigApi$2,
		// and both report through completionHandler.
		VolleyJsonObjectRequest request = new VolleyJsonObjectRequest(Method.GET, url.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("AppConfigApiKey"),
				"application/json",null),null, new WSManagerAppConfigApi$1(this, completionHandler), new WSManagerAppConfigApi$2(this, completionHandler));

		// Tags the request so the manager can identify it as the app config fetch.
		request.setRequestType(WebServiceRequestEnum.GET_APP_CONFIG);
		VolleyWebServiceManager.getInstance().sendRequest(request);

	}

}
