/*
 * Drives the sign-in flow for email and social accounts and reports each outcome as a
 * SignInFlowEvent on the bus. Each resolve entry point authenticates through UserManager. On
 * success it logs the event and, for social users, saves the provider id. The chain then runs
 * retrieveUser, optionally loadStore, loadShoppingList and resolve. resolve either finishes with
 * SUCCESS_LOGIN or calls resumeSignIn, which posts a login to the web service; continueSignIn then
 * either finishes or updates the user first. Service error codes are mapped to specific events,
 * and any unrecognised code becomes ERROR_UNKNOWN.
 */
package com.altario.p2g.business;

import android.content.SharedPreferences;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.User;
import com.altario.CircularData.p2g.data.UserError;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.s2g.callback.AuthorizationTokenPOSTDelegate;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.callbacks.ShoppingListDelegate;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.p2g.business.callbacks.UserAuthenticationDelegate;
import com.altario.p2g.business.callbacks.UserRetrieveDelegate;
import com.altario.p2g.business.callbacks.UserUpdateDelegate;
import com.altario.p2g.gui.misc.SignInFlowEvent;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;
import com.altario.p2g.gui.misc.SocialSignOnPlugin;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.util.Bus;
import com.altario.util.DataUtils;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the various ways one might sign in.
 */

public class AuthenticationFlowResolverImpl implements AuthenticationFlowResolver {

    final Bus bus;

    final UserManager userManager;
    private final SingleSignOnPlugins ssoPlugins;

    public AuthenticationFlowResolverImpl(UserManager userManager, Bus bus, SingleSignOnPlugins ssoPlugins) {
        this.userManager = userManager;
        this.bus = bus;
        this.ssoPlugins = ssoPlugins;
    }

    /**
     * Post a user credential error.
     *
     * @param authError the authentication error, used when there is no error message.
     * @param errorMessage the error message from the response, may be null.
     */
    private void handleError(UserError authError, ErrorMessage errorMessage) {

        // A message code from the response takes priority; without one, the event carries
        // authError's message and its code string parsed as an int.
        if (errorMessage == null)
            bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_PUT_CREDENTIALS, authError.getMessage(),
                                         Integer.parseInt(authError.getCode())));
        else
            bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_PUT_CREDENTIALS, /* legacyErrorMessage */ null,
                                         errorMessage.getCode()));
    }

    /**
     * Log the sign in event.
     */
    private void logSignIn(LoggerEventId event, SocialUser socialUser, String normalEmail) {
        // For a social sign-in, the social user's name replaces the passed email, and the plugin
        // found by the social id is signed out before its provider name is read. With no social
        // user and email x, the logged text is
        // "<Email>x</Email><ExternalAuthProvider></ExternalAuthProvider><ExternalId></ExternalId>".
        StringBuffer sb = new StringBuffer();
        String socialId = "", socialName = "";
        if (socialUser != null) {
            normalEmail = socialUser.getName();
            socialId = socialUser.getId();
            SocialSignOnPlugin plugin = ssoPlugins.findPlugin(socialId);
            plugin.signOut();
            socialName = plugin.getProviderName();
        }
        sb.append("<Email>").append(normalEmail).append("</Email>");
        sb.append("<ExternalAuthProvider>").append(socialId).append("</ExternalAuthProvider>");
        sb.append("<ExternalId>").append(socialName).append("</ExternalId>");
        Logger.getInstance().logEvent(event, sb.toString());
    }

    /**
     * Save the social sign on provider for later use.
     */
    private void saveSocialProvider(String socialProvider) {
        SharedPreferences preferences = DataUtils.getAppPreferences();
        // resumeSignIn reads this key back to choose between email and external-token login; apply
        // writes to disk asynchronously.
        preferences.edit().putString("SocialSignInProvider", socialProvider).apply();
    }

    /**
     * Load this user's store information
     */
    final void loadStore(User user) {
        // The store is looked up by the user's timezone, and both outcomes go on to the shopping
        // list, so a store failure does not stop sign-in.
        StoreManager.getInstance().fetchStoreDetails(user.getTimezone(), new StoreDetailsDelegate() {

            /**
             * Continue with the sign in process, whether or not the store details load.
             */
            @Override public void onStoreDetailsFailed() {
                loadShoppingList();
            }

            @Override public void onStoreDetailsLoaded(Store store) {
                loadShoppingList();
            }
        });
    }

    /**
     * Retrieve the user information.
     */
    final void retrieveUser() {
        userManager.retrieveUser(new UserRetrieveDelegate() {

            // On failure the chain stops here with ERROR_GET_USER, and neither the store nor the
            // shopping list is loaded.
            @Override public void onUserRetrievedWithError() {
                bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_GET_USER));
            }

            @Override public void onUserRetrievedWithSuccess(User result) {

                // A store is fetched only when none is current and the user has a non-blank
                // timezone; otherwise the flow goes straight to the shopping list.
                if (StoreManager.getInstance().getCurrentStore() == null && !DataUtils.isBlank(result.getTimezone())) {
                    loadStore(result);
                }
                else
                    loadShoppingList();
            }
        });
    }

    /*
     * Load the shopping list.
     */
    final void loadShoppingList() {
        ShoppingListManager.getInstance().fetchList(new ShoppingListDelegate() {

            // Both outcomes call resolve, so the sign-in continues even if the list fails to load.
            @Override public void onError(ErrorMessage errorMessage) {
                resolve();
            }

            @Override public void onListLoaded() {
                resolve();
            }
        });
    }

    /**
     * Continue the sign in process.
     */
    final void continueSignIn() {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        User user = userManager.getUser();
        // Finishes when the user is already subscribed or the retailer setting is blank; otherwise
        // the user is updated before the flow completes.
        if (user.getSubscribed() || DataUtils.isBlank(configurationManager.getRetailerSetting("P2G_MyMixxPosition"))) {
            bus.post(new SignInFlowEvent(SocialSignOnActionEnum.SUCCESS_LOGIN));
        } else {
            updateUser();
        }
    }

    /**
     * Update the user information.
     */
    private void updateUser() {
        userManager.updateUser(new UserUpdateDelegate() {

            @Override public void onUserUpdatedWithError(String message) {
                bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_UPDATE_USER, message));
            }

            @Override public void onUserUpdatedWithSuccess() {
                // Posts the club-check event first, then fetches the user again with no delegate,
                // so that second fetch posts no event of its own.
                bus.post(new SignInFlowEvent(SocialSignOnActionEnum.SUCCESS_CHECK_CLUBS));
                userManager.retrieveUser(null);
            }
        });
    }

    /*
     * RESOLUTION METHODS
     */

    @Override public void resolve() {
        // A blank setting ends the flow at once with SUCCESS_LOGIN; otherwise resumeSignIn posts
        // the login before the flow finishes.
        String authorizationToken = ConfigurationManager.getInstance().getAppSetting("AuthenticatedAuthorizationTokenURL");
        if (DataUtils.isBlank(authorizationToken)) {
            bus.post(new SignInFlowEvent(SocialSignOnActionEnum.SUCCESS_LOGIN));
        } else {
            resumeSignIn();
        }
    }

    @Override public void resolveSocialUser(final SocialUser user) {
        userManager.signIn(user.getToken(), user.getId(), new UserAuthenticationDelegate() {

            @Override public void onAuthenticated() {
                logSignIn(LoggerEventId.SIGN_IN, user, null);
                // Stores the social id so that a later resumeSignIn takes the external-token path.
                saveSocialProvider(user.getId());
                retrieveUser();
            }

            @Override public void onAuthenticationError(UserError authError, ErrorMessage errorMessage) {
                // A missing authError or a non-numeric code becomes -1, which reaches the default
                // branch and posts ERROR_UNKNOWN. A code of "10420", for example, posts
                // ACTION_LINK_ACCOUNTS_OPTIONS carrying the social user.
                int errorCode;
                try {
                    errorCode = authError != null ? Integer.parseInt(authError.getCode()) : -1;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    errorCode = -1;
                }
                switch (errorCode) {
                    case 10410:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_EMAILS_MATCH,
                                                     user));
                        break;
                    case 10420:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_OPTIONS, user));
                        break;
                    case 10430:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_BAD_TOKEN, user));
                        break;
                    default:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_UNKNOWN));
                }
            }
        });
    }

    /**
     * Resolve a {@code socialUser} link to an existing account with a password and no email.
     *
     * @param user the social user, may not be null
     * @param password the password.
     */
    @Override public void resolveSocialUserWithToken(SocialUser user, String password) {
        // Passes a null email, so the register call below receives only the token, the id and the
        // password.
        resolveSocialUserWithCredentials(user, /* email */ null, password);
    }

    @Override public void resolveSocialUserWithCredentials(final SocialUser user, final String email,
                                                           final String password) {

        // Registers with the social token and id plus the given credentials; success follows the
        // same path as a social sign-in but logs ACCOUNT_LINKED with the given email.
        userManager.register(user.getToken(), user.getId(), email, password, new UserAuthenticationDelegate() {

            @Override public void onAuthenticated() {
                logSignIn(LoggerEventId.ACCOUNT_LINKED, user, email);
                saveSocialProvider(user.getId());
                retrieveUser();
            }

            @Override public void onAuthenticationError(UserError authError, ErrorMessage errorMessage) {
                int errorCode;
                try {
                    errorCode = authError != null ? Integer.parseInt(authError.getCode()) : -1;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    errorCode = -1;
                }
                // 10430 maps to ERROR_BAD_TOKEN here as in resolveSocialUser, while 10340 and
                // 10440 occur only on this path.
                switch (errorCode) {
                    case 10340:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_PUT_CREDENTIALS));
                        break;
                    case 10430:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_BAD_TOKEN, user));
                        break;
                    case 10440:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_DIFFERENT_ACCOUNT, user));
                        break;
                    default:
                        bus.post(new SignInFlowEvent(SocialSignOnActionEnum.ERROR_UNKNOWN));
                }
            }
        });
    }

    @Override public void resolveUser(final User user) {
        // The user's first-name value is stored as the pending email before sign-up and is also
        // the email written to the sign-in log.
        userManager.setPendingEmail(user.getFirstName());
        userManager.signUp(user, new UserAuthenticationDelegate() {

            @Override public void onAuthenticated() {
                logSignIn(LoggerEventId.SIGN_IN, /*socialUser*/null, user.getFirstName());
                retrieveUser();
            }

            @Override public void onAuthenticationError(UserError authError, ErrorMessage errorMessage) {
                // Every failure here becomes ERROR_PUT_CREDENTIALS through handleError, with no
                // per-code mapping.
                handleError(authError, errorMessage);
            }
        });
    }

    /**
     * Resolve a {@link User} given a {@code socialUser}.
     *
     * @param user the user, may not be null
     */
    @Override public void resolveUserLink(final User user, final SocialUser socialUser) {
        // The delegate comes first in this call, with the user and the social user last;
        // socialUser may be null for a plain account.
        userManager.signInWithSocial(new UserAuthenticationDelegate() {

            @Override public void onAuthenticated() {
                logSignIn(LoggerEventId.REGISTRATION, socialUser, user.getFirstName());
                // Social links save the provider for resumeSignIn, while plain accounts set the
                // pending email from the first-name field instead.
                if (socialUser != null) {
                    saveSocialProvider(socialUser.getId());
                }
                else {
                    userManager.setPendingEmail(user.getFirstName());
                }
                retrieveUser();
            }

            @Override public void onAuthenticationError(UserError authError, ErrorMessage errorMessage) {
                handleError(authError, errorMessage);
            }
        }, user, socialUser);
    }

    /**
     * Resume a sign in flow.  Posts the authorization token to the WS and then continues the
     * sign in, whether or not the post succeeded.
     */
    protected void resumeSignIn() {
        // The same analytics event, with an empty label and value -1, is logged on every resume.
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "Verify Password");
            put("KeyEventAction", "Sign In");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }} );
        SharedPreferences preferences = DataUtils.getAppPreferences();
        // An empty default means no social provider was saved, which selects the email login
        // below.
        String socialId = preferences.getString("SocialSignInProvider", "");
        // Both the token reply and a Volley error call continueSignIn, so a failed post never
        // blocks completion.
        AuthorizationTokenPOSTDelegate delegate = new AuthorizationTokenPOSTDelegate() {

            @Override public void onTokenReceived(Map response) {
                continueSignIn();
            }

            @Override public void handleError(VolleyError error) {
                continueSignIn();
            }
        };
        // Email path: the stored UserEmail preference and the current user's email are sent with
        // the resume flag set.
        if (DataUtils.isBlank(socialId)) {
            VolleyWebServiceManager instance = VolleyWebServiceManager.getInstance();
            String email = preferences.getString("UserEmail", "");
            instance.loginWithEmail(delegate, email, userManager.getUser().getEmail(), /* resume */ true);
        } else {
            // Social path: the plugin for the saved id is signed out, and its provider name is
            // sent with the id as an external-token login.
            SocialSignOnPlugin socialPlugin = ssoPlugins.findPlugin(socialId);
            socialPlugin.signOut();
            String socialEmail = socialPlugin.getProviderName();
            VolleyWebServiceManager instance = VolleyWebServiceManager.getInstance();
            instance.loginWithExternalToken(delegate, socialEmail, socialId, /* resume */ true);
        }
    }
}
