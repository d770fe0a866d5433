/*
 * Success listener that moves JSON parsing off the main thread. onResponse starts this AsyncTask;
 * parseJson runs in the background, and its result reaches onSuccess on the main thread. An
 * AsyncTask executes only once, so each instance handles a single response.
 */
package com.altario.access.webservice;

import android.os.AsyncTask;

import com.android.volley.Response;

import org.json.JSONObject;

public abstract class VolleySuccessJSONObjectHandler extends AsyncTask implements Response.Listener {

    @Override
    public void onResponse(Object response) {
        this.start((JSONObject) response);
    }

    @SuppressWarnings("unchecked")
    public void start (JSONObject response) {
        execute(new JSONObject[]{response});
    }

    protected Object processInBackground(JSONObject ... responses) {
        return parseJson(responses[0]);
    }

    public abstract Object parseJson(JSONObject response);

    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(Object[] responses) {
        // execute was given a JSONObject[], so the varargs array arrives with that runtime type
        // and the cast holds.
        return this.processInBackground((JSONObject [])responses);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object parsedEntities) {
       onSuccess(parsedEntities);
    }

    public abstract void onSuccess(Object t);
}
