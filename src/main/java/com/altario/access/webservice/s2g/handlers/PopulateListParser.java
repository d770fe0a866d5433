/*
 * Reads error bodies from a checkout step and reports them through CheckoutDelegate.onStepError.
 * handleResponse reports 204 and unlisted statuses with a null error and leaves 403 unreported. It
 * sends 400/404/500 to parseResponse, which fills an ErrorMessage from the body's Code and Text. A
 * body that fails as JSON becomes onFailure, which reports a null error with the status.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class PopulateListParser extends MainJSONParser{
	private CheckoutDelegate delegate;
	
	public PopulateListParser(CheckoutDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
		
	}


	@Override
	public void onFailure() {
		// Reports the status alone when the error body could not be parsed.
		delegate.onStepError(null,statusCode);
	}


	/*
	 * The error body carries a code and a message for friendly error display.
	 */
	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) {
	
		super.parseResponse(response);
		
		// From handleResponse this method only sees 400, 404 and 500, whose error body is
		// read here.
		if(statusCode==HttpStatus.SC_BAD_REQUEST || statusCode== HttpStatus.SC_NOT_FOUND || statusCode==HttpStatus.SC_INTERNAL_SERVER_ERROR) {
		
			try{
				String body = readContent(response.getEntity().getContent());
				JSONObject rootobj = new JSONObject(body);
				
				// An error already held in the inherited field is reused, so Code and Text
				// overwrite its fields and absent keys leave its earlier values in place.
				if(error == null) error = new ErrorMessage();
				if(rootobj.has("Code")) error.setCode(rootobj.getInt("Code"));
				if(rootobj.has("Text")) error.setMessage(rootobj.getString("Text"));;
				
				delegate.onStepError(error,statusCode);
			
			} catch(Throwable t) {
				throw PopulateListParser.<RuntimeException>sneakyThrow(t);
			}
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
		
		} else {
			// handleResponse never routes other statuses here. A direct caller gets the inherited
			// error as it stands.
			delegate.onStepError(error,statusCode);
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
			
		// A 204 also goes to onStepError with a null error, so the delegate can only tell it apart
		// by the status code.
		if(statusCode == HttpStatus.SC_NO_CONTENT) {
			delegate.onStepError(null,statusCode);
			
		} else if(statusCode==HttpStatus.SC_BAD_REQUEST || statusCode== HttpStatus.SC_NOT_FOUND || statusCode==HttpStatus.SC_INTERNAL_SERVER_ERROR){
				
				try{
					parseResponse(response);
				} catch(Exception e){
					// parseResponse passes JSON errors on unchecked
					if(!(e instanceof JSONException)) throw PopulateListParser.<RuntimeException>sneakyThrow(e);
					onFailure();
					e.printStackTrace();
				}
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
			
		} else {
			delegate.onStepError(null,statusCode);
		}
	}

	// rethrows any exception, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
