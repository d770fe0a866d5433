/*
 * Base for parsers of HTTP responses. onResponse hands each response to the subclass's
 * handleResponse, and an IOException from it is turned into the failure path: onNoConnection calls
 * onFailure and then notifyFailure, both empty hooks by default. readContent drains a stream into
 * one string for subclasses to parse. entries and position are protected state that subclasses
 * fill and walk.
 */
package com.altario.access.webservice;

import com.altario.util.DataUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public abstract class JSONParser implements WSParser {

    //attributes
    protected ArrayList entries = new ArrayList();
    /**
     * Starts at -1, one before the first index of entries.
     */
    protected int position = -1;

    @SneakyThrows
    protected String readContent(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
        try {
            // readLine strips line terminators and the loop adds none back, so "a\nb" comes out as
            // "ab".
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
        } finally {
            // The stream is closed even when reading throws.
            in.close();
        }
        DataUtils.logLongMessage(sb.toString());
        return sb.toString();
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            handleResponse(response);
        } catch (IOException e) {
            // An I/O failure while handling a response is treated the same as having no
            // connection.
            e.printStackTrace();
            onNoConnection();
        }
    }

    @Override
    public void onNoConnection() {
        // onFailure always runs before notifyFailure.
        onFailure();
        notifyFailure();
    }

    public void onFailure() {
    }

    public void notifyFailure() {
    }

    //abstract methods
    public abstract void handleResponse(HttpResponse response) throws IOException;

    protected abstract void parseResponse(HttpResponse response) throws JSONException, IOException;
}
