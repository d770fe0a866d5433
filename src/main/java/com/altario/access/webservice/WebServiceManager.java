package com.altario.access.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.altario.util.DataUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Web Service Manager class
 * 
 */
public class WebServiceManager
{
	/**
	 * Pending requests in arrival order. Index 0 is the one currently running, and only one
	 * request runs at a time.
	 */
	ArrayList requestQueue;
	
	HttpClient httpClient;
	/**
	 * Every queued request and every logout request is executed through this client.
	 */
	HttpClient backupHttpClient;
	
	private BroadcastReceiver connectionReceiver;
	private IntentFilter connectionIntentFilter;
	
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private HttpParams httpParams;
	
	String userAgent;
	
	private static WebServiceManager instance;
	
	/**
	 * Get the instance of WebServiceManager
	 * 
	 * @return The instance
	 */
	public static WebServiceManager getInstance()
	{
		// Created lazily on first use; every caller then shares the same queue and clients.
		if (instance == null)
		{
			instance = new WebServiceManager();
		}
		
		return instance;
	}
	
	/**
	 * No public constructor as this is a singleton class
	 */
	protected WebServiceManager()
	{
		// Create HTTP client
		if (httpClient == null)
		{
			httpParams = new BasicHttpParams();
			// 30000 ms gives 30 seconds for both the connect timeout and the socket read timeout.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			// The timeouts above reach only the DefaultHttpClient branch, because httpParams is
			// passed only there.
			if(DataUtils.getSdkVersion() == 8)
			{
				// Use the Android HTTP client if device API level is 8
				httpClient = AndroidHttpClient.newInstance("android");
				backupHttpClient = AndroidHttpClient.newInstance("android");;
			}
			else
			{
				// Else, use the default HTTP client
				SchemeRegistry registry = createSchemeRegistry();
				// Each client gets its own thread-safe connection manager so requests on
				// background threads can use it. The params and scheme registry are shared.
				httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams);
				backupHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams);
			}

		}
		
		// Create request queue
		if (requestQueue == null)
		{
			requestQueue = new ArrayList();
		}

		registerConnectionReceiver();
		
		// Built once per instance, so every request carries the same User-Agent value.
		userAgent = buildUserAgent();
	}

	/**
	 * Check if network is available
	 * @return true if network is available, else false
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) DataUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
		    return true;
		}
		
		return false;
	} 
	
	/**
	 * Create connection receiver to handle finished connections
	 */
	private void registerConnectionReceiver()
	{
		if (connectionReceiver == null)
		{
			connectionReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					// The response always belongs to the head of the queue, because only one
					// request is in flight.
					if (intent.getAction().equals("connection_finished"))
					{
						((WebServiceRequest) requestQueue.get(0)).setStatusCode(intent.getIntExtra("STATUS", -1));
						((WebServiceRequest) requestQueue.get(0)).setResponse(intent.getByteArrayExtra("RESPONSE"));
						((WebServiceRequest) requestQueue.get(0)).handle();
						// The head is removed only after its handler has run. A send made inside
						// handle() therefore sees a size above 1 and starts no second thread; the
						// check below starts it instead.
						requestQueue.remove(0);
						
						// Frees idle connections between requests.
						backupHttpClient.getConnectionManager().closeExpiredConnections();
						
						// Process more requests in the queue
						if (!requestQueue.isEmpty())
						{
							processQueue();
						}
					}
				}
			};
		}
		
		if (connectionIntentFilter == null)
		{
			connectionIntentFilter = new IntentFilter("connection_finished");
		}
	}

	/**
	 * Create scheme registry for both HTTP and HTTPs
	 * @return The scheme registry
	 */
	public static SchemeRegistry createSchemeRegistry()
	{
		SchemeRegistry schemRegistry = new SchemeRegistry();
		// Default ports are 80 for http and 443 for https.
		schemRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		return schemRegistry;
	}
	
	/**
	 * Send HTTP GET request
	 * 
	 * @param	url					The URL
	 * @param	authorization		The value for Authorization header
	 * @param	accept				The value for Accept header
	 * @param	wsHandler			The Web Service Handler
	 */
	public void sendGet(String url, String authorization, String accept, WSHandler wsHandler)
	{
		HttpGet httpRequest = new HttpGet(url);
		
		try
		{			
			if (authorization != null)
			{
				httpRequest.addHeader("Authorization", authorization);
			}
			
			if (accept != null)
			{
				httpRequest.addHeader("Accept", accept);
			}
			
			if (userAgent != null)
			{
				httpRequest.addHeader("User-Agent", userAgent);
			}
			
			// A size of 1 means the queue was empty and nothing is running, so this request must
			// be started now. Otherwise the receiver starts it once the earlier requests finish.
			requestQueue.add(new WebServiceRequest(httpRequest, wsHandler, null));
			if (requestQueue.size() == 1)
			{
				processQueue();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			
			wsHandler.onError();
		}
	}
	
	/**
	 * Send HTTP PUT request
	 * 
	 * @param	url					The URL
	 * @param	authorization		The value for Authorization header
	 * @param	accept				The value for Accept header
	 * @param	content				The value for Content-Type header
	 * @param	message				The request message
	 * @param	wsHandler			The Web Service Handler
	 */
	public void sendPut(String url, String authorization, String accept, String content, String message, WSHandler wsHandler)
	{
		HttpPut httpRequest = new HttpPut(url);
		
		try
		{
			// A null message makes StringEntity throw, and the catch below reports that through
			// wsHandler.onError().
			httpRequest.setEntity(new StringEntity(message, "UTF-8"));
			
			if (authorization != null)
			{
				httpRequest.addHeader("Authorization", authorization);
			}
			
			if (accept != null)
			{
				httpRequest.addHeader("Accept", accept);
			}
			
			if (content != null)
			{
				httpRequest.addHeader("Content-Type", content);
			}
			
			if (userAgent != null)
			{
				httpRequest.addHeader("User-Agent", userAgent);
			}
			
			requestQueue.add(new WebServiceRequest(httpRequest, wsHandler, message));
			if (requestQueue.size() == 1)
			{
				processQueue();
			}
		}
		
		catch (Throwable t)
		{
			t.printStackTrace();
			
			wsHandler.onError();
		}
		
	}

	/**
	 * Send HTTP POST request
	 * 
	 * @param	url					The URL
	 * @param	authorization		The value for Authorization header
	 * @param	accept				The value for Accept header
	 * @param	content				The value for Content-Type header
	 * @param	message				The request message
	 * @param	wsHandler			The Web Service Handler
	 * @param	isLogoutRequest		Whether to send the request at once, outside the queue
	 */
	public void sendPost(String url, String authorization, String accept, String content, String message, WSHandler wsHandler, boolean isLogoutRequest)
	{
		HttpPost httpRequest = new HttpPost(url);
		
		try
		{
			httpRequest.setEntity(new StringEntity(message, "UTF-8"));
			
			if (authorization != null)
			{
				httpRequest.addHeader("Authorization", authorization);
			}
			
			if (accept != null)
			{
				httpRequest.addHeader("Accept", accept);
			}
			
			if (content != null)
			{
				httpRequest.addHeader("Content-Type", content);
			}
			
			if (userAgent != null)
			{
				httpRequest.addHeader("User-Agent", userAgent);
			}
			
			// Logout bypasses the queue and runs on its own thread, so pending requests cannot
			// delay it. wsHandler is never called, and the status is only logged.
			if(isLogoutRequest) {
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							HttpResponse httpResponse = backupHttpClient.execute(httpRequest);
							Log.e("LOGOUT", "LOGOUT RESPONSE:: "+httpResponse.getStatusLine());
							HttpEntity logoutEntity = httpResponse.getEntity();
							if (logoutEntity != null)
							{
								logoutEntity.consumeContent();
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				
			}
			else {
				requestQueue.add(new WebServiceRequest(httpRequest, wsHandler, message));
				if (requestQueue.size() == 1)
				{
					processQueue();
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			
			wsHandler.onError();
		}
	}
	
	/**
	 * Send HTTP DELETE request
	 * 
	 * @param	url					The URL
	 * @param	authorization		The value for Authorization header
	 * @param	accept				The value for Accept header
	 * @param	wsHandler			The Web Service Handler
	 */
	public void sendDelete(String url, String authorization, String accept, WSHandler wsHandler)
	{
		HttpDelete httpRequest = new HttpDelete(url);
		
		try
		{			
			if (authorization != null)
			{
				httpRequest.addHeader("Authorization", authorization);
			}
			
			if (accept != null)
			{
				httpRequest.addHeader("Accept", accept);
			}
			
			if (userAgent != null)
			{
				httpRequest.addHeader("User-Agent", userAgent);
			}
			
			requestQueue.add(new WebServiceRequest(httpRequest, wsHandler, null));
			if (requestQueue.size() == 1)
			{
				processQueue();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			
			wsHandler.onError();
		}
	}
	
	/**
	 * Process a queued web service request
	 */
	public void processQueue()
	{
		// Runs the head request off the main thread. The response bytes are posted to the main
		// looper, so the receiver and every handle() call run on the main thread.
		if (requestQueue != null && !requestQueue.isEmpty())
		{
			new Thread(new Runnable(){
				@Override
				public void run() {
					final Intent intent = new Intent("connection_finished");
					try 
					{
						HttpResponse httpResponse = backupHttpClient.execute(((WebServiceRequest) requestQueue.get(0)).getHttpRequest());
						
						// Get HTTP response
						if (httpResponse != null)
						{
							intent.putExtra("STATUS", httpResponse.getStatusLine().getStatusCode());
							HttpEntity entity = httpResponse.getEntity();

							// Get response message
							if (entity != null) 
							{
								intent.putExtra("RESPONSE", EntityUtils.toByteArray(entity));
							}
						}
					}
					catch (Throwable t) 
					{
						t.printStackTrace();
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The receiver is called directly through the handler
							// rather than through a system broadcast.
							connectionReceiver.onReceive(DataUtils.getContext(), intent);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Pipe-separated fields, e.g. "Android OS|4.4.2|brand|model|Version:3.1".
	 */
	public String buildUserAgent()
    {
        StringBuilder uaBuffer = new StringBuilder();
        
        // OS Name
      	uaBuffer.append("Android OS");
      	// OS Version
      	uaBuffer.append("|");
      	uaBuffer.append(Build.VERSION.RELEASE);
      	// Device name
      	uaBuffer.append("|");
      	uaBuffer.append(Build.BRAND);      
      	// Model number
      	uaBuffer.append("|");
      	uaBuffer.append(Build.MODEL);
      	// App version
      	uaBuffer.append("|");
      	uaBuffer.append("Version:"+DataUtils.getVersionName());

        return uaBuffer.toString();
    }
}
