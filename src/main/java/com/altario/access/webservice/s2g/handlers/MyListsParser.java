/*
 * Reads the user's saved lists from a 200 response and passes them to MyListsDelegate.onMyLists
 * with the status. Each Lists entry becomes a MyList holding its id, its name and a map of its
 * links from Rel to Uri. 400, 404 and 500 send the list with the error parsed by the base class. A
 * JSONException sends nulls through onFailure.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.MyList;
import com.altario.access.webservice.s2g.callback.MyListsDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListsParser extends MainJSONParser{
	private MyListsDelegate myListsDelegate;
	/**
	 * Created once in the constructor, so repeated parses on the same instance append to one list.
	 */
	private ArrayList lists;
	
	public MyListsParser(MyListsDelegate delegate){
		super(delegate);
		myListsDelegate = delegate;
		lists = new ArrayList();
	}
	@Override
	public void onFailure(){
		myListsDelegate.onMyLists(null, null, position);
	}
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		super.parseResponse(response);
	    if(position == 200){
	        JSONObject o = null;
	        // For 200 the base class has not read the body, so it is read only here.
	        o = new JSONObject(readContent(response.getEntity().getContent()));

	        if(o.has("Lists") && !o.isNull("Lists")){
	            JSONArray a = o.getJSONArray("Lists");
	            for (int i = 0; i < a.length(); i++) {
	                MyList list = new MyList();

	                JSONObject data = a.getJSONObject(i);
	                if(data.has("Id")){
	                    // The Id value is stored through setListName and Name through setTitle.
	                    list.setListName(data.getString("Id"));
	                }
	                if(data.has("Name")){
	                    list.setTitle(data.getString("Name"));
	                }
	                if(data.has("Links") && !data.isNull("Links")){
	                    JSONArray links = data.getJSONArray("Links");

	                    HashMap hshLinks = new HashMap();

	                    // Links entries lacking Rel or Uri are skipped; a repeated Rel keeps the
	                    // last Uri.
	                    for (int j = 0; j < links.length(); j++) {
	                        JSONObject links_inside = links.getJSONObject(j);
	                        if(links_inside.has("Rel") && links_inside.has("Uri")){
	                            hshLinks.put(links_inside.getString("Rel"), links_inside.getString("Uri"));
	                        }
	                    }
	                    // setItems receives the link map only when Links is present and not JSON
	                    // null.
	                    list.setItems(hshLinks);
	                }
	                lists.add(list);
	            }
	        }
	        // A missing or JSON-null Lists still leads to a callback, with the list left empty.
	        myListsDelegate.onMyLists(lists, null, position);

	    }else if(position == 403){

	    }else{
	        // Error statuses send the list as it stands with the error parsed by the base class.
	        myListsDelegate.onMyLists(lists, error, position);
	    }

	}
	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
	    if(position == 200){
	        try {
	            parseResponse(response);
	        } catch (JSONException e) {
	            onFailure();
	            e.printStackTrace();
	        }
	    }else if(
	    		position == 400 ||
	    		position == 404 || position == 500){
	        try {
	            parseResponse(response);
	        } catch (JSONException e) {
	            onFailure();
	            e.printStackTrace();
	        }
	    }else if(position == 403){
	        
	    }else{
	        // Unlisted statuses are reported with nulls and no body read.
	        myListsDelegate.onMyLists(null, null, position);
	    }
		
	}
	
}
