/*
 * Success listener that parses a string response off the main thread. onResponse starts this
 * AsyncTask; parseString runs in the background, and its result goes to onSuccess on the main
 * thread. Each instance can handle only one response, because an AsyncTask runs once.
 */
package com.altario.access.webservice;

import android.os.AsyncTask;

import com.android.volley.Response;

public abstract class VolleySuccessStringHandler extends AsyncTask implements Response.Listener {

    @Override
    public void onResponse(Object response) {
        this.start((String) response);
    }

    @SuppressWarnings("unchecked")
    public void start (String response) {
        execute(new String[]{response});
    }

    protected Object processInBackground(String ... responses) {
        return parseString(responses[0]);
    }

    public abstract Object parseString(String response);

    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(Object[] responses) {
        // execute was given a String[], so the cast of the varargs array holds.
        return this.processInBackground((String [])responses);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object parsedEntities) {
       onSuccess(parsedEntities);
    }

    public abstract void onSuccess(Object t);
}
