/*
 * Turns a payment-options body into a PaymentMethods holding Payment entries, an optional policy
 * HTML string and an optional PromoCode, then reports it through PaymentDelegate.onPaymentMethods.
 * handleResponse sends only 200 to parseResponse, ignores 403, and reports any other status as a
 * null result with a null error. A JSONException from parsing becomes onFailure. Other exceptions
 * propagate unchanged, including a ClassCastException from a flag that is not a JSON boolean.
 */
package com.altario.access.webservice.s2g.handlers;

import android.text.Html;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Payment;
import com.altario.CircularData.s2g.data.PaymentMethods;
import com.altario.CircularData.s2g.data.PromoCode;
import com.altario.access.webservice.s2g.callback.PaymentDelegate;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class PaymentParser extends MainJSONParser {
	private PaymentMethods paymentMethods;
	private ArrayList payments;
	private PaymentDelegate delegate;
	public PaymentParser(PaymentDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
		// Both fields start non-null, so a parse that sets no payments still has objects to work
		// with.
		paymentMethods = new PaymentMethods();
		payments = new ArrayList();
	}


	@Override
	public void onFailure() {
		// The casts pick the overload of onPaymentMethods that takes PaymentMethods and
		// ErrorMessage, since a bare null matches none of them by type.
		delegate.onPaymentMethods((PaymentMethods)null,(ErrorMessage)null,statusCode);
	}


	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) {
		super.parseResponse(response);
		
		if(statusCode == HttpStatus.SC_OK) {
	
			try{
				String content = readContent(response.getEntity().getContent());
				JSONObject rootobj = new JSONObject(content);
				// A fresh PaymentMethods per 200 response, so a promo code or policy from an
				// earlier response is not carried into this one.
				paymentMethods = new PaymentMethods();
				
				if(rootobj.has("PaymentMethods") && !rootobj.isNull("PaymentMethods")) {
					JSONArray paymentsList = rootobj.getJSONArray("PaymentMethods");
		
					for(int i=0; i<paymentsList.length();i++){
						Payment p = new Payment();
						JSONObject line = paymentsList.getJSONObject(i);
			
						// getInt throws JSONException for a value it cannot read as a number,
						// which handleResponse turns into onFailure.
						if(line.has("Id")) p.setAmountCents(line.getInt("Id"));
						if(line.has("Name")) p.setCardType(line.getString("Name"));
						if(line.has("DisplayName")) p.setLastFour(line.getString("DisplayName"));
						// Html.fromHtml parses the message markup and toString keeps only its
						// plain text. A null message is skipped.
						if(line.has("PaymentMethodMessage") && !line.isNull("PaymentMethodMessage")) p.setExpiration(Html.fromHtml(line.getString("PaymentMethodMessage")).toString());
						// These casts accept only a JSON true or false. A string such as "true",
						// or a JSON null, throws ClassCastException, which escapes handleResponse
						// instead of reaching onFailure.
						if(line.has("PrimaryOption")) p.setDefaultCard((Boolean)line.get("PrimaryOption"));
						if(line.has("AllowMultiple")) p.setAllowMultiple((Boolean)line.get("AllowMultiple"));
						if(line.has("RequiresAmount")) p.setSaved((Boolean)line.get("RequiresAmount"));
						if(line.has("RequiresCardNumber")) p.setExpired( (Boolean)line.get("RequiresCardNumber"));
						if(line.has("RequiresNumeric")) p.setVerified((Boolean)line.get("RequiresNumeric"));
						if(line.has("CardNumber")) p.setCardNumber(line.getString("CardNumber"));
						if(line.has("MaximumLength")) p.setExpYear(line.getInt("MaximumLength"));
						if(line.has("MinimumLength")) p.setExpMonth(line.getInt("MinimumLength"));
						if(line.has("Amount")) p.setAmount(line.getString("Amount"));
						if(line.has("IsVendor")) p.setVendor(line.getBoolean("IsVendor")); 
						// A present but null SuccessCallbackUri leaves the return URL unset.
						if(line.has("SuccessCallbackUri")) {
							if (!line.isNull("SuccessCallbackUri")) {
								p.setReturnUrl(line.getString("SuccessCallbackUri"));
							}else {
								p.setCancelUrl(null);
							}
						}
						// A present but null CancelCallbackUri clears the cancel URL explicitly.
						// An absent key leaves it as the Payment starts.
						if(line.has("CancelCallbackUri")) {
							if (!line.isNull("CancelCallbackUri")) {
								p.setCancelUrl(line.getString("CancelCallbackUri"));
							}else {
								p.setCancelUrl(null);
							}
						}
						
						if(line.has("Image") && !line.isNull("Image")) {
							p.setNickname(line.getString("Image"));
						}
						
						payments.add(p);	
					}
	
					paymentMethods.setPayments(payments);
				}
	
				// Handling PaymentPolicyHtml of payment object
				if (rootobj.has("PaymentPolicyHtml")) {
					paymentMethods.setPaymentPolicyHtml(rootobj.getString("PaymentPolicyHtml"));
				}
				
				// isNull is true both for a missing key and for JSON null, so this block runs only
				// for a real value. Only Label and Description come from the body, and the code is
				// always set to an empty string.
				if(!rootobj.isNull("PromoCode")) {
					JSONObject promoCode = rootobj.getJSONObject("PromoCode");
					PromoCode pc = new PromoCode();
					if(promoCode.has("Label")) pc.setLabel(promoCode.getString("Label"));
					if(promoCode.has("Description")) pc.setDescription(promoCode.getString("Description"));
					pc.setCode("");
					paymentMethods.setPromoCode(pc);
				}
				
				delegate.onPaymentMethods(paymentMethods,null,statusCode);
				
			} catch(Throwable t) {
				throw PaymentParser.<RuntimeException>sneakyThrow(t);
			}
		
		} else if(statusCode==HttpStatus.SC_BAD_REQUEST || statusCode== HttpStatus.SC_NOT_FOUND || statusCode==HttpStatus.SC_INTERNAL_SERVER_ERROR){
			
			try{
				parseResponse(response);
			} catch(Exception e){
				// parseResponse passes JSON errors on unchecked
				if(!(e instanceof JSONException)) throw PaymentParser.<RuntimeException>sneakyThrow(e);
				onFailure();
				e.printStackTrace();
			}
			
			
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
			
		} else {
		
			// This branch passes the inherited error field, whereas handleResponse's fallback
			// passes null.
			delegate.onPaymentMethods((PaymentMethods)null,error,statusCode);
		
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		
		// Only 200 is parsed here, so statuses other than 200 and 403 go to the fallback below
		// without their body being read.
		if(statusCode == HttpStatus.SC_OK) {
			try{
				parseResponse(response);
			} catch(Exception e){
				// parseResponse passes JSON errors on unchecked
				if(!(e instanceof JSONException)) throw PaymentParser.<RuntimeException>sneakyThrow(e);
				onFailure();
				e.printStackTrace();
			}
			
		} else if(statusCode==HttpStatus.SC_FORBIDDEN){
			
		} else {
		
			delegate.onPaymentMethods((PaymentMethods)null,(ErrorMessage)null,statusCode);
		
		}
	}

	// rethrows any exception, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
