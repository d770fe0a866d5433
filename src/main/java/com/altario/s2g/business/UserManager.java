/*
 * Keeps the user's address data and talks to the user web service. fetchAddresses and
 * sendAddressUpdate build per-user URLs from configuration and stored preferences, register a
 * pending-call entry with ServicesApiEntryManager, and pass the request to WSManagerUserServiceApi
 * with this object as the UserDelegate callback. The response callbacks store the returned address
 * book, poll the pending call and report the result to the rest of the app through broadcast
 * intents. A 401 response instead cancels the cart timer and requests a new authorization token
 * without broadcasting. A single lazily created instance holds the context, the preferences and
 * the cached primary, secondary and address-book values.
 */
package com.altario.s2g.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.s2g.data.Address;
import com.altario.CircularData.s2g.data.AddressBook;
import com.altario.access.webservice.s2g.apis.WSManagerUserServiceApi;
import com.altario.access.webservice.s2g.callback.UserDelegate;
import com.altario.util.DataUtils;

import java.net.HttpURLConnection;

public class UserManager implements UserDelegate
{
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static UserManager instance;

    private Context context;
    /**
     * Read for UserGuid and UserEmail when request URLs are built; a missing key puts an empty
     * string into the URL.
     */
    private final SharedPreferences preferences;

    private Address primaryAddress;
    /**
     * Assigned only by a 200 address-book response, and null until one arrives.
     */
    private AddressBook addressBook;
    private Address secondaryAddress;


    /**
     * Captures the preferences and context from DataUtils once, so every later broadcast uses the
     * context that existed when the singleton was first created.
     */
    private UserManager()
    {
        preferences = DataUtils.getAppPreferences();
        context = DataUtils.getContext();
    }

    public static UserManager getInstance() {
        if(instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    @Override
    public void broadcastError(int errorCode)
    {
        // A 204 No Content reply counts as success, so it sends the success broadcast rather than
        // a failure that carries the code.
        if(errorCode == 204)
        {
            Intent intent = new Intent(BusinessConstants.ACTION_USER_REQUEST_SUCCESS);
            context.sendBroadcast(intent);
        }
        else
        {
            Intent intent = new Intent(BusinessConstants.ACTION_USER_REQUEST_FAILED);
            // Receivers read the code under "ExtraErrorCode"; the address callbacks below put it
            // under "Error code" instead.
            intent.putExtra("ExtraErrorCode", errorCode);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Writes only the address nickname, under the given key, to the private "user.preferences"
     * file; apply writes asynchronously, so the method returns before the value reaches disk.
     */
    public static void saveAddressToPreferences(Address address, String fieldName)
    {
        SharedPreferences preferences =
                DataUtils.getContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(fieldName, address.getNickname());
        editor.apply();
    }

    /**
     * Builds a multi-line display string: the street lines, then city and state on their own
     * lines, then a comma-separated country, phone and company line, then contact name and notes,
     * skipping each blank field. An empty address gives "Empty address", and the address is
     * dereferenced, so it must not be null.
     */
    public static String formatAddress(Address address)
    {
        StringBuilder addressBuilder = new StringBuilder();
        StringBuilder infoBuilder = new StringBuilder();

        if(!address.isEmpty())
        {
            // Construct a formatted full-address String from line1/line2/city/state
            if (!DataUtils.isBlank(address.getLine1()))
            {
                addressBuilder.append(address.getLine1()).append(" ");
            }
            if (!DataUtils.isBlank(address.getLine2()))
            {
                // No separator after line2; the following fields add their own line break
                addressBuilder.append(address.getLine2());
            }
            if (!DataUtils.isBlank(address.getCity()))
            {
                addressBuilder.append("\n").append(address.getCity());
            }
            if (!DataUtils.isBlank(address.getState()))
            {
                addressBuilder.append("\n").append(address.getState());
            }
            // Ends the street block with a newline so the info line starts on its own row; the
            // newline is taken back below if no info field is set.
            if(addressBuilder.length() > 0)
            {
                addressBuilder.append("\n");
            }

            //Construct an info string that can include only the populated fields
            // if multiple fields are populated, separate them with a comma delimeter.

            if (!DataUtils.isBlank(address.getCountry()))
            {
                infoBuilder.append(address.getCountry()).append(", ");

            }
            if (!DataUtils.isBlank(address.getPhone()))
            {
                infoBuilder.append(address.getPhone()).append(", ");

            }
            if (!DataUtils.isBlank(address.getCompany()))
            {
                infoBuilder.append(address.getCompany());
            }
            else if(infoBuilder.length() > 2)
            {
                // Without a company the infoBuilder ends with a trailing ", ",
                // so remove its comma
                int removeIndex = infoBuilder.length()-2;
                // For country "US" and phone "555" with no company, the builder holds "US, 555, "
                // (length 9), so index 7 is removed, giving "US, 555 " with the trailing space
                // kept.
                infoBuilder.deleteCharAt(removeIndex);
            }
            if(infoBuilder.length() == 0)
            {
                // With no info line, this removes the newline added after the street block, so a
                // following contact name or notes line does not leave a blank line.
                if(addressBuilder.length() > 0)
                {
                    addressBuilder.deleteCharAt(addressBuilder.length() -1 );
                }
            }
            else
            {
                addressBuilder.append(infoBuilder);
            }
            if (!DataUtils.isBlank(address.getContactName()))
            {
                addressBuilder.append("\n").append(address.getContactName());
            }

            if (!DataUtils.isBlank(address.getNotes()))
            {
                addressBuilder.append("\n").append(address.getNotes());
            }
        }
        else
        {
            addressBuilder.append("Empty address");
        }

        return addressBuilder.toString();
    }

    @Override
    public void onAddressResponse(Address address, int errorCode)
    {
        // On success the pending call registered by sendAddressUpdate is polled before the success
        // broadcast.
        if(errorCode == HttpURLConnection.HTTP_OK)
        {
            ServicesApiEntryManager.getInstance().pollPendingCall();
            Intent intent = new Intent(BusinessConstants.ACTION_ADDRESS_UPDATE_SUCCESS);
            context.sendBroadcast(intent);
        }
        else
        {
            Intent intent = new Intent(BusinessConstants.ACTION_ADDRESS_UPDATE_FAILED);
            intent.putExtra("Error code", errorCode);
            // A 401 sends no broadcast and does not poll the pending call; it cancels the cart
            // timer and requests a new authorization token.
            if(errorCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                CartManager.getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
            }
            else if(errorCode == HttpURLConnection.HTTP_FORBIDDEN)
            {
                // A 403 also cancels the cart timer and leaves the pending call unpolled, but
                // unlike 401 it reports the failure.
                CartManager.getInstance().cancelTimer();
                context.sendBroadcast(intent);
            }
            else
            {
                // Any other code polls the pending call and broadcasts the failure with the code
                // attached.
                ServicesApiEntryManager.getInstance().pollPendingCall();
                context.sendBroadcast(intent);
            }

        }
    }

    @Override
    public void onAddressBookResponse(AddressBook addressBook, int errorCode)
    {
        // Handles codes the same way as onAddressResponse; only a 200 replaces the cached address
        // book, so a failed fetch keeps the previous one.
        if(errorCode == HttpURLConnection.HTTP_OK)
        {
            ServicesApiEntryManager.getInstance().pollPendingCall();
            this.addressBook = addressBook;
            Intent intent = new Intent(BusinessConstants.ACTION_ADDRESS_BOOK_SUCCESS);
            context.sendBroadcast(intent);
        }
        else
        {
            Intent intent = new Intent(BusinessConstants.ACTION_ADDRESS_BOOK_FAILED);
            intent.putExtra("Error code", errorCode);
            // Upon an unauthorized response, fetch a new token.
            if(errorCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                CartManager.getInstance().cancelTimer();
                ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
            }
            else if(errorCode == HttpURLConnection.HTTP_FORBIDDEN)
            {
                CartManager.getInstance().cancelTimer();
                context.sendBroadcast(intent);
            }
            else
            {
                ServicesApiEntryManager.getInstance().pollPendingCall();
                context.sendBroadcast(intent);
            }

        }
    }

    public void setPrimaryAddress(Address address)
    {
        this.primaryAddress = address;
    }

    public void setSecondaryAddress(Address address)
    {
        this.secondaryAddress = address;
    }

    public Address getPrimaryAddress()
    {
        return primaryAddress;
    }

    public AddressBook getAddressBook()
    {
        return addressBook;
    }

    public Address getSecondaryAddress()
    {
        return secondaryAddress;
    }

    /**
     * Fetch all of the addresses assigned to the user.
     */
    public void fetchAddresses()
    {
        // With base URL B, guid G, chain C and email E, the result is B +
        // "userid/G/chainId/C/addresses?email=" + the URI-encoded E; a missing GUID or email
        // leaves that segment or value empty.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL"))
                  .append("userid/").append(preferences.getString("UserGuid", ""))
                  .append("/chainId/").append(ConfigurationManager.getInstance().getRetailerSetting("ChainID")).
                          append("/addresses?email=").append(Uri.encode(preferences.getString("UserEmail", "")));

        ServicesApiEntryManager entryManager = ServicesApiEntryManager.getInstance();
        // Records this class, the singleton and the name of the method two stack frames up. It is
        // queued before the request goes out, so the entry is already there when whichever
        // response callback runs polls it.
        MethodInfo methodInfo =
                new MethodInfo(UserManager.this.getClass().getCanonicalName(), instance,
                        DataUtils.getCallerMethodName(2), null);
        entryManager.enqueueCall(methodInfo);
        WSManagerUserServiceApi.getInstance().requestAddressBook(this, urlBuilder.toString(),
                ConfigurationManager.getInstance().getWsSetting("UserApiKey"));
    }

    /**
     * Sends one address to the singular "/address" endpoint. The URL scheme matches
     * fetchAddresses, the method string is passed unchanged to the web-service layer, and the
     * response arrives in onAddressResponse.
     */
    public void sendAddressUpdate(Address address, String method)
    {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL"))
                .append("userid/").append(preferences.getString("UserGuid", ""))
                .append("/chainId/").append(ConfigurationManager.getInstance().getRetailerSetting("ChainID")).
                append("/address?email=").append(Uri.encode(preferences.getString("UserEmail", "")));

        ServicesApiEntryManager entryManager = ServicesApiEntryManager.getInstance();
        MethodInfo methodInfo =
                new MethodInfo(UserManager.this.getClass().getCanonicalName(), instance,
                        DataUtils.getCallerMethodName(2), null);
        entryManager.enqueueCall(methodInfo);

        WSManagerUserServiceApi.getInstance().sendAddress(this, urlBuilder.toString(),
                ConfigurationManager.getInstance().getWsSetting("UserApiKey"), address, method );
    }

    public void fetchStoreGroupAddress(String storeGroupId)
    {
        // Unlike the two calls above, this one queues no pending call. It passes the base service
        // URL unchanged, and supplies the retailer's StoreGroupID setting and the given id as
        // separate arguments.
        WSManagerUserServiceApi.getInstance().updateStoreGroup(this,
                ConfigurationManager.getInstance().getAppSetting("UserServiceURL"),
                ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID"),
                storeGroupId, ConfigurationManager.getInstance().getWsSetting("UserApiKey"));
    }
}
