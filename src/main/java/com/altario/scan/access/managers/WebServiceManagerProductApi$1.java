package com.altario.scan.access.managers;

import com.android.volley.Response;
import com.google.gson.GsonBuilder;
import com.altario.scan.access.WebServiceCompletionHandler;
import com.altario.scan.access.WebServiceError;
import com.altario.scan.model.Product;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Success listener for a product lookup. The body must be a JSON array, and only its first element
 * becomes a Product.
 */
class WebServiceManagerProductApi$1 implements Response.Listener {
    final WebServiceManagerProductApi api;
    final WebServiceCompletionHandler handler;

    WebServiceManagerProductApi$1(WebServiceManagerProductApi param1, WebServiceCompletionHandler param2) {
        this.api = param1;
    this.handler = param2;
  }

  @Override
  public void onResponse(Object paramObject)
  {
    handleResponse((String)paramObject);
  }

  public void handleResponse(String paramString)
  {
    JSONArray arrayObject;
    try
    {
      arrayObject = new JSONArray(paramString);
      // An empty array makes getJSONObject(0) throw JSONException, which reaches the handler as
      // code 204 with an empty message.
      Product product = new GsonBuilder().create().fromJson(arrayObject.getJSONObject(0).toString(), Product.class);
      // If Gson yields null, the handler is not called at all.
      if (product != null)
      {
        this.handler.onComplete(product, null);
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      this.handler.onComplete(null, new WebServiceError(204, ""));
    }
  }
}
