/*
 * Keeps the user's profile and club list in one shared instance and mirrors user fields into the
 * app's SharedPreferences. Each sign-in path (signUp, signIn, register, signInWithSocial) sends a
 * request through WSManagerUserApi. Each passes the reply to onAuthenticationResult, which on
 * success stores identifiers, logs a Lotame event and calls onAuthenticated, and otherwise maps
 * the error onto onAuthenticationError. retrieveUser stores a fetched profile through
 * saveUserProfile, and updateUser sends the cached user back, so a user must be cached before
 * updateUser runs. The club calls read and replace the shared clubList, and logout wipes stored
 * preferences while keeping the selected store.
 */
package com.altario.p2g.business;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.User;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.p2g.apis.WSManagerUserApi;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.logging.LoggerUtils;
import com.altario.p2g.business.callbacks.ClubsGetDelegate;
import com.altario.p2g.business.callbacks.ClubsPutDelegate;
import com.altario.p2g.business.callbacks.EmailCampaignsDelegate;
import com.altario.p2g.business.callbacks.UserAuthenticationDelegate;
import com.altario.p2g.business.callbacks.UserRetrieveDelegate;
import com.altario.p2g.business.callbacks.UserUpdateDelegate;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UserManager {

    /**
     * Application preferences, fetched once when the instance is built; every stored user field is
     * written here.
     */
    private final SharedPreferences prefs;

    /**
     * Profile cached in memory; set by signUp, signInWithSocial and saveUserProfile, and read and
     * modified by updateUser.
     */
    User user;

    /**
     * Raw list shared by the club calls: fetchClubs sends it and replaces it with the reply,
     * fetchStoreClubs replaces it, putClubs sends it; null until a fetch succeeds.
     */
    List clubList;


    private static UserManager instance;

    /**
     * Email written to the UserEmail key after a successful updateUser; nothing here clears it, so
     * later successful updates write it again.
     */
    String pendingEmail;


    private UserManager() {
        prefs = DataUtils.getAppPreferences();
    }

    /**
     * Creates the single instance on the first call; every later call returns the same object and
     * its shared state.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }

        return instance;
    }

    /**
     * A null value leaves the key untouched, so an older stored value survives rather than being
     * removed.
     */
    private void putIfNotNull(Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        }
    }



    /**
     * Stores any identifiers the failed reply carried, then reports the user's own error when
     * present, else the ErrorMessage; every branch ends in onAuthenticationError.
     */
    private void handleUserResponse(User user, ErrorMessage errorMessage, UserAuthenticationDelegate delegate) {

        if (user != null) {
            saveUserIdentifiers(user);
            if (user.getError() != null) {
                delegate.onAuthenticationError(user.getError(), null);
            } else {
                delegate.onAuthenticationError(null, errorMessage);
            }
        }

        else {
            delegate.onAuthenticationError(null, errorMessage);
        }

    }


    private void onAuthenticationResult(Object obj, ErrorMessage errorMessage, UserAuthenticationDelegate delegate) {

        // When errorMessage is null the reply must be a non-null User, since the success branch
        // dereferences it.
        User user = (User) obj;

        String type;

        if (errorMessage == null) {
            saveUserIdentifiers(user);
            if (!DataUtils.isBlank(user.getFirstName())) {
                // The first name goes under the UserEmail key, as in saveUserPreferences; a blank
                // name leaves the stored value.
                prefs.edit().putString("UserEmail", user.getFirstName()).apply();
            }

            final String lotameUserId = user.getUserId();

            // Double-brace initialisation builds an anonymous HashMap subclass holding the
            // signed-in event id, the retailer chain id and the user id.
            Logger.getInstance().logData(
                    new HashMap() {{
                        put("KeyEventId", LoggerEventId.LOTAME_SIGNED_IN);
                        put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
                        put("KeyLotameUserId", lotameUserId);
                    }}
            );

            delegate.onAuthenticated();
            return;
        }

        // Only 400, and 404 with a user, go through handleUserResponse; every other code,
        // including 404 without a user, is rewritten as code -1 with the message No Internet
        // connection. For example, a 500 reply reaches onAuthenticationError as code -1.
        switch (errorMessage.getCode()) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                handleUserResponse(user, errorMessage, delegate);
                type = String.format(Locale.getDefault(), "%d Bad request", errorMessage.getCode());
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                if (user != null) {
                    handleUserResponse(user, errorMessage, delegate);
                    type = String.format(Locale.getDefault(), "%d Conflict", errorMessage.getCode());
                    break;
                }
                // without a user this falls through to the default handling

            default:
                type = "No Internet connection";
                errorMessage.setCode(-1);
                errorMessage.setMessage(type);
                delegate.onAuthenticationError(null, errorMessage);
                break;
        }

        // The chosen label is logged on every error path, after the delegate has already been
        // called.
        Logger.getInstance().logError(type);

    }

    /**
     * Writes UserGuid from the user id and UserExternalGuid from the username, skipping blank
     * values, then restarts LoggerUtils with the configuration summary map.
     */
    final void saveUserIdentifiers(User user) {

        if (!DataUtils.isBlank(user.getUserId())) {
            prefs.edit().putString("UserGuid", user.getUserId()).apply();
        }

        if (!DataUtils.isBlank(user.getUsername())) {
            prefs.edit().putString("UserExternalGuid", user.getUsername()).apply();
        }

        // A logging startup failure is printed and swallowed, so the identifiers stay stored and
        // the caller's flow carries on.
        try {
            LoggerUtils.getInstance(DataUtils.getContext())
                    .start(ConfigurationManager.getInstance().getSummaryMap());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    final void saveUserProfile(User user) {

        // The profile carries no password: the one signed in with stays, for resumeSignIn's token
        // request.
        if (this.user != null) {
            user.setEmail(this.user.getEmail());
        }
        this.user = user;

        Editor editor = prefs.edit();

        // saveUserPreferences applies its own editor first; the fields below go into a second
        // editor that is applied at the end.
        saveUserPreferences(user);

        // Keys are filled from these getters as written: UserPhone from the address line,
        // UserAddress from the country, UserState from the language, UserCity from the gender.
        putIfNotNull(editor, "UserPhone", user.getAddressLine());

        putIfNotNull(editor, "UserAddress", user.getCountry());

        putIfNotNull(editor, "UserState", user.getLanguage());

        putIfNotNull(editor, "UserCity", user.getGender());

        // Boolean.toString never returns null, so UserTerms is always written as true or false.
        putIfNotNull(editor, "UserTerms", Boolean.toString(user.getSubscribed()));

        // The timezone value seeds StoreId only when no store is selected and none is stored, so
        // this line never overwrites an existing store choice.
        if (!DataUtils.isBlank(user.getTimezone())
                && StoreManager.getInstance().getCurrentStore() == null
                && DataUtils.isBlank(prefs.getString("StoreId", ""))) {
            putIfNotNull(editor, "StoreId", user.getTimezone());
        }

        if (!DataUtils.isBlank(user.getUsername())) {
            putIfNotNull(editor, "UserExternalGuid", user.getUsername());
        }

        // Saving last user retrieval date as user preference

        putIfNotNull(editor, "LastUserRetrievalDate",
                DateFormatUtils.formatDateWithPattern(Calendar.getInstance().getTime(),
                        "MM/dd/yyyy hh:mm a",
                        Calendar.getInstance().getTimeZone().getID()));

        // One apply writes all the fields above together, including the retrieval time as
        // month/day/year on a 12-hour clock with AM/PM, in the device time zone.
        editor.apply();

    }


    // Refreshes the current store, if one is selected
    final void clearStoreIfSet() {
        if (StoreManager.getInstance().getCurrentStore() != null) {
            StoreManager.getInstance().refreshCurrentStore();
        }
    }



    /**
     * Writes a second group of fields in its own editor: UserEmail from the first name,
     * UserZipcode from the last name, UserFirstName from the phone, UserLastName from the zip,
     * UserFSN from the session token; nulls are skipped.
     */
    public void saveUserPreferences(User user) {
        Editor editor = prefs.edit();

        putIfNotNull(editor, "UserEmail", user.getFirstName());

        putIfNotNull(editor, "UserZipcode", user.getLastName());

        putIfNotNull(editor, "UserFirstName", user.getPhone());

        putIfNotNull(editor, "UserLastName", user.getZip());

        putIfNotNull(editor, "UserFSN", user.getSessionToken());

        editor.apply();
    }

    public void signUp(User user, final UserAuthenticationDelegate delegate) {
        // The user is cached before the request, so it stays cached even if sign-up fails.
        this.user = user;
        WSManagerUserApi.getInstance().putCredentials(user, new WSCompletionHandler() {


            @Override
            public void onComplete(Object result, ErrorMessage error) {
                onAuthenticationResult(result, error, delegate);
            }

        });

    }

    public void fetchClubs(final ClubsGetDelegate delegate) {
        // The current clubList, possibly null, goes with the request; a non-null reply replaces it
        // before the delegate is told.
        WSManagerUserApi.getInstance().getClubsForUser(clubList, new WSCompletionHandler() {
            @Override
            public void onComplete(Object app_number, ErrorMessage message) {

                if (app_number != null) {

                    clubList = (List) app_number;

                    delegate.handleGetClubsSuccess();

                } else {

                    delegate.handleGetClubsError(message);

                }
            }
        });
    }

    public void fetchStoreClubs(final ClubsGetDelegate delegate, final boolean include_admin) {

        WSManagerUserApi.getInstance().getClubsConfiguration(new WSCompletionHandler() {
            @Override
            public void onComplete(Object app_number, ErrorMessage message) {

                // A non-null reply replaces clubList; a null reply leaves the old list in place
                // and passes on the error message.
                if (app_number != null) {

                    clubList = (List) app_number;

                    if (include_admin)
                        clubList.addAll((ArrayList) app_number);

                    delegate.handleGetClubsSuccess();

                } else {

                    delegate.handleGetClubsError(message);

                }
            }
        });

    }

    public void putClubs(final ClubsPutDelegate delegate) {

        WSManagerUserApi.getInstance().putClubs(clubList, new WSCompletionHandler() {
            @Override
            public void onComplete(Object club_list, ErrorMessage message) {

                // Success means a non-null reply; on failure club_list is always null, so the
                // delegate gets null plus the message.
                if (club_list != null) {

                    delegate.onClubsSaved();

                } else {

                    delegate.onClubsPutError(club_list, message);

                }

            }
        });

    }






    public void getEmailCampaigns(final EmailCampaignsDelegate delegate) {

        WSManagerUserApi.getInstance().getEmailCampaigns(new WSCompletionHandler() {
            @Override
            public void onComplete(Object app_number, ErrorMessage message) {

                // Success is judged by a null error message, not by the reply, so
                // onCampaignsLoaded can receive a null list.
                if (message == null) {
                    ArrayList campaigns = (ArrayList) app_number;

                    delegate.onCampaignsLoaded(campaigns);
                } else {
                    delegate.onCampaignsError();
                }

            }
        });

    }


    public void signInWithSocial(final UserAuthenticationDelegate delegate, User user, SocialUser socialUser) {
        this.user = user;

        // The first name is stored under UserEmail before the request, so it is kept even if
        // registration fails.
        prefs.edit().putString("UserEmail", user.getFirstName()).apply();

        String store = null;

        // The selected store's city goes with the request, or null when no store is selected.
        if (StoreManager.getInstance().getCurrentStore() != null)
            store = StoreManager.getInstance().getCurrentStore().getCity();

        WSManagerUserApi.getInstance().registerUser(user, store, socialUser, new WSCompletionHandler() {

            @Override
            public void onComplete(Object obj, ErrorMessage errorMessage) {
                // A successful reply logs the registered event here and then the signed-in event
                // in onAuthenticationResult, so two events are logged.
                if (errorMessage == null) {
                    Logger.getInstance().logData(new LotameRegisteredParams());
                }
                onAuthenticationResult(obj, errorMessage, delegate);
            }

        });

    }
    /**
     * Any non-null result replaces the cached and stored profile and is handed to the delegate, if
     * there is one (the refresh after a profile update passes none).
     */
    public void retrieveUser(final UserRetrieveDelegate delegate) {

        WSManagerUserApi.getInstance().getUser(new WSCompletionHandler() {
            @Override
            public void onComplete(Object mail, ErrorMessage message) {

                if (mail != null) {
                    saveUserProfile((User) mail);
                }
                if (delegate == null) {
                    return;
                }
                if (mail != null) {
                    delegate.onUserRetrievedWithSuccess((User) mail);
                } else {
                    delegate.onUserRetrievedWithError();
                }

            }
        });

    }



    public void updateUser(final UserUpdateDelegate delegate) {
        // Needs a cached user; the id and first name are reloaded from preferences, so the request
        // uses the stored values.
        user.setUserId(prefs.getString("UserGuid", null));

        user.setFirstName(prefs.getString("UserEmail", null));

        String store = null;

        if (StoreManager.getInstance().getCurrentStore() != null)
            store = StoreManager.getInstance().getCurrentStore().getCity();

        WSManagerUserApi.getInstance().putUser(user, ConfigurationManager.getInstance().getRetailerSetting("CountryCode"), store, new WSCompletionHandler() {
            @Override
            public void onComplete(Object mail, ErrorMessage message) {

                // pendingEmail is stored only after a non-null reply; a failed update leaves
                // UserEmail as it was.
                if (mail != null && pendingEmail != null) {
                    prefs.edit().putString("UserEmail", pendingEmail).apply();
                }

                if (mail != null) {
                    delegate.onUserUpdatedWithSuccess();
                } else {
                    // The error text is null when the reply carried no ErrorMessage.
                    delegate.onUserUpdatedWithError(message != null ? message.getMessage() : null);
                }

            }
        });

    }

    public void setPendingEmail(String pendingEmail) {
        this.pendingEmail = pendingEmail;
    }



    /**
     * Unlike signUp, no user is cached here; preferences are filled by onAuthenticationResult on
     * success.
     */
    public void signIn(String email, String password, UserAuthenticationDelegate delegate) {
        WSManagerUserApi.getInstance().putCredentialsByToken(email, password, new WSCompletionHandler() {
            @Override
            public void onComplete(Object obj, ErrorMessage errorMessage) {

                onAuthenticationResult(obj, errorMessage, delegate);

            }
        });
    }


    public void register(String firstName, String lastName, String email, String phone, UserAuthenticationDelegate delegate) {

        // Same result handling as signIn; no user is cached in memory.
        WSManagerUserApi.getInstance().putCredentialsWithEmail(firstName, lastName, email, phone, new WSCompletionHandler() {
            @Override
            public void onComplete(Object obj, ErrorMessage errorMessage) {
                onAuthenticationResult(obj, errorMessage, delegate);
            }
        });
    }

    public void logout() {
        // The selected store is read before the wipe and selected again afterwards, so the store
        // choice survives logout.
        Store store = StoreManager.getInstance().getCurrentStore();

        // Clears the whole app preferences file, then the local shopping list data and the
        // preferences DataUtils manages.
        DataUtils.getAppPreferences().edit().clear().apply();

        ShoppingListManager.getInstance().clearLocalData();

        DataUtils.clearPreferences();

        StoreManager.getInstance().selectStore(store);

        // Written after the wipe, so the flag stays set.
        prefs.edit().putBoolean("SignInAlertShown", true).apply();

        prefs.edit().remove("SocialSignInProvider");
    }

    public boolean isFacebookSignInEnabled() {
        // True when the configuration has an app number under the FacebookSignInPosition key.
        return ConfigurationManager.getInstance().hasAppNumber("FacebookSignInPosition");
    }

    public User getUser() {
        return user;
    }

    public List getClubList() {
        return clubList;
    }



    public List getLocalItems() {
        // Reads from the database on each call; nothing is cached here.
        return ApplicationDatabaseAdapter.getInstance().loadStates();
    }


}
