/*
 * Builds XML bodies and URLs for a user account service and a clubs service, sends them as Volley
 * requests through the shared VolleyWebServiceManager, and reports each outcome to a
 * WSCompletionHandler as a (result, error) pair. Each public method reads base URLs and
 * identifiers from ConfigurationManager, and where needed the saved user guid and email from the
 * app preferences. It then builds headers, attaches a listener and an error listener, tags the
 * request with a WebServiceRequestEnum value and queues it; the calls that send data first build
 * an XML body with one of the private builders. The class is a lazily created singleton whose only
 * instance state is the preferences object read at construction. Results arrive asynchronously,
 * after the public method has returned.
 */
package com.altario.access.webservice.p2g.apis;

import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Club;
import com.altario.CircularData.p2g.data.ClubGroup;
import com.altario.CircularData.p2g.data.ClubGroupElement;
import com.altario.CircularData.p2g.data.EmailCampaign;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.CircularData.p2g.data.User;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.VolleyErrorHandler;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.ClubsDOMParser;
import com.altario.access.webservice.p2g.handlers.EmailCampaignsParser;
import com.altario.access.webservice.p2g.handlers.UserParser;
import com.altario.util.DataUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * User API consumer
 * 
 */
public final class WSManagerUserApi {

    /**
     * Shared preferences
     */
    private final SharedPreferences prefs;

    /**
     * Singleton instance
     */
    private static WSManagerUserApi instance;

    /**
     * Hidden Constructor
     */
    private WSManagerUserApi() {
        // Preferences are fetched once here; getUser, getClubsForUser and putClubs read UserGuid
        // and UserEmail from this object at call time, so they see whatever values were last saved
        // under those keys.
        prefs = DataUtils.getAppPreferences();
    }

    /**
     * Returns the singleton instance, creating it if needed
     */
    public static WSManagerUserApi getInstance() {

        // Creation is lazy: the first call builds the instance and every later call returns that
        // same object.
        if (instance == null) {
            instance = new WSManagerUserApi();
        }
        return instance;
    }

    /**
     * Escapes the five XML special characters so a value can sit in element text or in a
     * double-quoted attribute. Null becomes the text "null" through String.valueOf. Example: a<b &
     * 'c' becomes a&lt;b &amp; &apos;c&apos;.
     */
    private static String escapeXml(final Object value) {
        // String.valueOf lets any object, such as a numeric id, be escaped through its toString.
        final String text = String.valueOf(value);
        // The capacity equals the input length, which is the final size when nothing needs
        // escaping; the builder grows when entities are added.
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Each character is checked on its own, and ampersand is treated like the others, so
            // an existing entity such as &amp; becomes &amp;amp;.
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Makes a value fit inside a CDATA section by splitting every ]]> terminator across two
     * sections. Example: a]]>b becomes a]]]]><![CDATA[>b, which a parser joins back from a]] and
     * >b into a]]>b. Null becomes the text null, as in escapeXml.
     */
    private static String escapeCData(final Object value) {
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Builds the login body used by putCredentials: the Email CDATA element is filled from
     * getFirstName and the Password element from getEmail, and ChainId is read from retailer
     * settings at call time. No null checks are made, so a null getter value is written as the
     * text null.
     */
    private String buildCredentialsXml(final User user) {

        final StringBuilder builder = new StringBuilder()

        .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<User>").append("<Email><![CDATA[")
                .append(escapeCData(user.getFirstName())).append("]]></Email>").append("<Password>").append(escapeXml(user.getEmail()))
                .append("</Password>").append("<ChainId>")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID")).append("</ChainId>")
                .append("</User>");

        return builder.toString();
    }

    /**
     * Builds the user document for both registerUser (isRegister true) and putUser (isRegister
     * false). Most optional elements appear only when their source value is non-null, and the
     * append order here is the element order the service receives. The element names, not the
     * getter names, say what each value means in the payload: for example Email comes from
     * getFirstName and PostalCode from getLastName.
     */
    private String buildUserXml(final User user, final String emailProgramName, final String registrationSource,
            final String chainId, final String storeId, final String countryCode, final boolean isRegister,
            final SocialUser socialUser) {

        final StringBuilder builder = new StringBuilder()

        .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<User>");

        // Email, FirstName and LastName are trimmed and wrapped in CDATA, so they may contain
        // markup characters without entity escaping.
        if (user.getFirstName() != null) {
            builder.append("<Email><![CDATA[").append(escapeCData(user.getFirstName().trim())).append("]]></Email>");
        }

        if (user.getPhone() != null) {
            builder.append("<FirstName><![CDATA[").append(escapeCData(user.getPhone().trim())).append("]]></FirstName>");
        }

        if (user.getZip() != null) {
            builder.append("<LastName><![CDATA[").append(escapeCData(user.getZip().trim())).append("]]></LastName>");
        }

        // The password goes out only on registration; putUser passes false, so an update never
        // carries it.
        if (user.getEmail() != null && isRegister) {
            builder.append("<Password>").append(escapeXml(user.getEmail())).append("</Password>");
        }

        if (chainId != null) {
            builder.append("<ChainId>").append(escapeXml(chainId)).append("</ChainId>");
        }

        // Phone1 picks its source in order: a non-blank getAddressLine is sent with IsMobile
        // false, otherwise a non-blank getState with IsMobile true, otherwise an empty element.
        // Example: a blank address line and state 12345 give <Phone1
        // IsMobile="true">12345</Phone1>.
        if (!DataUtils.isBlank(user.getAddressLine())) {
            builder.append("<Phone1 IsMobile=\"false\">").append(escapeXml(user.getAddressLine())).append("</Phone1>");
        } else if (!DataUtils.isBlank(user.getState())) {
            builder.append("<Phone1 IsMobile=\"true\">").append(escapeXml(user.getState())).append("</Phone1>");
        } else {
            builder.append("<Phone1 IsMobile=\"false\"></Phone1>");
        }

        // Phone2 is always written empty, so the element is present in every request.
        builder.append("<Phone2 IsMobile=\"false\"></Phone2>");

        // Only a Billing address is sent; each of its children is optional except CountryCode.
        builder.append("<Addresses>");

        builder.append("<Billing>");

        if (user.getCountry() != null) {
            builder.append("<Address1>").append(escapeXml(user.getCountry())).append("</Address1>");
        }

        if (user.getBirthDate() != null) {
            builder.append("<Address2>").append(escapeXml(user.getBirthDate())).append("</Address2>");
        }

        if (user.getGender() != null) {
            builder.append("<City>").append(escapeXml(user.getGender())).append("</City>");
        }

        if (user.getLanguage() != null) {
            builder.append("<Region>").append(escapeXml(user.getLanguage())).append("</Region>");
        }

        // CountryCode is written unconditionally, so a null countryCode becomes the text null
        // through escapeXml. registerUser passes the retailer CountryCode setting, while putUser
        // passes its country argument.
        builder.append("<CountryCode>").append(escapeXml(countryCode)).append("</CountryCode>");

        if (user.getLastName() != null) {
            builder.append("<PostalCode>").append(escapeXml(user.getLastName().trim())).append("</PostalCode>");
        }

        builder.append("</Billing>");

        builder.append("</Addresses>");

        // user preferred store
        if (storeId != null) {

            builder.append("<PreferredStore>");
            builder.append("<Id>").append(escapeXml(storeId)).append("</Id>");
            builder.append("</PreferredStore>");
        }

        // EmailPreferences appears only when the configured program name is non-blank. It then
        // lists that program first, followed by one EmailProgram for each message whose isSent is
        // true, using that message's getHtmlBody as the value; unsent messages are left out.
        if (!DataUtils.isBlank(emailProgramName)) {
            builder.append("<EmailPreferences>");

            if (emailProgramName != null) {
                builder.append("<EmailProgram>").append(escapeXml(emailProgramName)).append("</EmailProgram>");
            }

            if (user.getMessages() != null) {
                // getMessages is cast unchecked to List<EmailCampaign>, so an element of another
                // type throws ClassCastException when the loop reads it.
                for (final EmailCampaign email : (List<EmailCampaign>) user.getMessages()) {
                    if (email.isSent()) {
                        builder.append("<EmailProgram>").append(escapeXml(email.getHtmlBody())).append("</EmailProgram>");
                    }
                }
            }
            builder.append("</EmailPreferences>");
        }

        if (user.getSessionToken() != null) {
            builder.append("<FSN>").append(escapeXml(user.getSessionToken().trim())).append("</FSN>");
        }

        if (registrationSource != null) {
            builder.append("<Source>").append(escapeXml(registrationSource)).append("</Source>");
        }

        // AcceptTerms is always true; nothing in the User object controls it.
        builder.append("<AcceptTerms>").append(true).append("</AcceptTerms>");

        // External authentication
        if (socialUser != null) {
            // With a socialUser, its id goes into ExternalAuthenticationProvider and its token
            // into ExternalAuthenticationToken; putUser always passes null, so only registration
            // can link an external login.
            builder.append("<ExternalAuthenticationProvider>");
            builder.append(escapeXml(socialUser.getId()));
            builder.append("</ExternalAuthenticationProvider>");

            builder.append("<ExternalAuthenticationToken>");
            builder.append(escapeXml(socialUser.getToken()));
            builder.append("</ExternalAuthenticationToken>");
        }

        builder.append("</User>");

        return builder.toString();
    }

    /**
     * Body for a token-only external login: it delegates with no email and no password, and the
     * blank checks in buildAuthXmlWithEmail then omit both elements.
     */
    private String buildAuthXml(final String token, final String providerId) {
        return buildAuthXmlWithEmail(token, providerId, null, null);
    }

    /**
     * Builds the <auth> body used by the two token-based credential calls. Email and Password are
     * added only when non-blank, while provider and token are always written, as the text null if
     * absent. Example: a blank email with accessToken x gives ChainId, Password x, provider and
     * token, and no Email element.
     */
    private String buildAuthXmlWithEmail(final String token, final String providerId, final String email,
            final String accessToken) {

        // ChainId is appended without escaping and is read from retailer settings on every call.
        final StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<auth>")
                .append("<ChainId>").append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("</ChainId>");

        if (!DataUtils.isBlank(email)) {
            builder.append("<Email><![CDATA[").append(escapeCData(email)).append("]]></Email>");
        }

        if (!DataUtils.isBlank(accessToken)) {
            builder.append("<Password>").append(escapeXml(accessToken)).append("</Password>");
        }

        builder.append("<ExternalAuthenticationProvider>").append(escapeXml(providerId)).append("</ExternalAuthenticationProvider>")
                .append("<ExternalAuthenticationToken>").append(escapeXml(token)).append("</ExternalAuthenticationToken>")
                .append("</auth>");

        return builder.toString();
    }

    /**
     * Builds the enrollment body for putClubs, one Club element per list entry. Enrollment status
     * 0 yields a self-closing element; any other status yields an enrolled element with dates and
     * group values. Example: a club with id 7 and status 0 becomes <Club Id="7" IsEnrolled="false"
     * />. An empty list gives <Clubs></Clubs>. Unlike the user bodies, no XML declaration is
     * added.
     */
    private final String buildClubsXml(final List clubs) {

        final StringBuilder builder = new StringBuilder("<Clubs>");

        for (final Club club : (List<Club>) clubs) {

            builder.append("<Club Id=\"").append(escapeXml(club.getClubId())).append("\" IsEnrolled=\"");

            // 0: not enrolled
            if (club.getEnrollmentStatus() == 0) {

                builder.append("false\" />");

            } else {

                // The time is taken once per enrolled club and formatted to the second in the
                // device's default time zone, with no offset in the text.
                final Calendar now = Calendar.getInstance();
                final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                builder.append("true\"");

                // A non-blank club code is sent as DateEnrolled unchanged; otherwise the current
                // time is used, so a newly enrolled club gets now as both its enrollment and its
                // modification date.
                if (DataUtils.isBlank(club.getCode())) {
                    builder.append(" DateEnrolled=\"").append(formatter.format(now.getTime()));
                } else {
                    builder.append(" DateEnrolled=\"").append(escapeXml(club.getCode()));
                }

                // DateLastModified is always the current time for an enrolled club, whatever its
                // code holds.
                builder.append("\" DateLastModified=\"").append(formatter.format(now.getTime())).append("\">");

                // Every group is written with SequenceNumber 0, and each of its elements becomes
                // an ElementValue whose text is that element's getHint; the getElements lists of
                // the club and of each group must be non-null lists of these types.
                for (final ClubGroup clubGroup : (List<ClubGroup>) club.getElements()) {

                    builder.append("<Group Id=\"").append(escapeXml(clubGroup.getId())).append("\">");
                    builder.append("<ElementValues SequenceNumber=\"0\">");

                    for (final ClubGroupElement clubGroupElement : (List<ClubGroupElement>) clubGroup.getElements()) {
                        builder.append("<ElementValue Id=\"").append(escapeXml(clubGroupElement.getId())).append("\">");
                        builder.append(escapeXml(clubGroupElement.getHint())).append("</ElementValue>");
                    }

                    builder.append("</ElementValues>");
                    builder.append("</Group>");
                }

                builder.append("</Club>");
            }
        }

        builder.append("</Clubs>");

        return builder.toString();
    }

    /**
     * Shared error path for the three credential calls. For HTTP 400 or 404 the body is decoded as
     * UTF-8 and parsed as a user summary, so the handler gets both parsed data and an error
     * message. For any other status, or when there is no network response at all, the result is
     * null. Example: a 404 with a body yields (summary, error), while a 500 yields (null, error).
     */
    private void handleError(final WSCompletionHandler handler, final VolleyError error) {

        if (error.networkResponse != null
                && (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 404)) {

            try {

                // UTF-8 is a standard charset, so the catch branch runs only if the platform lacks
                // it; it still reports the error, with a null result.
                final String response = new String(error.networkResponse.data, "UTF-8");
                handler.onComplete(UserParser.parseUserSummary(response), VolleyWebServiceManager.toErrorMessage(error));

            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }

        } else {
            handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
        }
    }

    /**
     * Success path for the credential calls: the body is parsed as a user summary and the error
     * slot is null.
     */
    private void handleResponse(final WSCompletionHandler handler, final String response) {
        handler.onComplete(UserParser.parseUserSummary(response), null);
    }

    /**
     * Logs in with email and password by sending a PUT with the credentials body to the
     * credentialsext path of the user service, with the UserApiKey setting in the headers. Success
     * and failure go through handleResponse and handleError, so a 400 or 404 still delivers a
     * parsed summary.
     */
    public void putCredentials(final User user, final WSCompletionHandler handler) {

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL"))
                .append("credentialsext");

        final String body = buildCredentialsXml(user);
        final Map header = VolleyWebServiceManager
                .buildHeaders(ConfigurationManager.getInstance().getWsSetting("UserApiKey"), null, null);

        final Listener listener = new Listener() {

            @Override
            public void onResponse(final Object response) {
                WSManagerUserApi.this.handleResponse(handler, (String) response);
            }
        };

        final ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                WSManagerUserApi.this.handleError(handler, error);
            }

        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.PUT, builder.toString(), body,
                header, listener, errorListener);
        request.setCharset("BASE64");

        // All three credential calls set PUT_CREDENTIALS, so their requests carry the same tag.
        request.setRequestType(WebServiceRequestEnum.PUT_CREDENTIALS);

        VolleyWebServiceManager.getInstance().sendRequest(request);
    }

    /**
     * Registers a new account by POSTing the full user body, including the password and an
     * optional external login, to the registration path. Email program, registration source, chain
     * id and country code are read from settings on every call, so a changed setting applies to
     * the next request.
     */
    public void registerUser(final User user, final String storeId, final SocialUser socialUser,
            final WSCompletionHandler handler) {

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL"))
                .append("registration");

        final String emailProgramName = ConfigurationManager.getInstance().getAppSetting("EmailProgramName");
        final String registrationSource = ConfigurationManager.getInstance().getRetailerSetting("RegistrationSource");
        final String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        final String countryCode = ConfigurationManager.getInstance().getRetailerSetting("CountryCode");

        final String body = buildUserXml(user, emailProgramName, registrationSource, chainId, storeId, countryCode,
                true, socialUser);
        final Map header = VolleyWebServiceManager
                .buildHeaders(ConfigurationManager.getInstance().getWsSetting("UserApiKey"), null, null);

        final Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(final String response) {
                deliverUser(response);
            }

            public void deliverUser(final String userSummary) {
                handler.onComplete(UserParser.parseUserSummary(userSummary), null);
            }
        };

        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                // Unlike handleError, only HTTP 400 has its body parsed; a 404, any other status
                // and a missing network response all deliver a null result with the error.
                if (error.networkResponse != null) {

                    if (error.networkResponse.statusCode == 400) {

                        try {
                            final String response = new String(error.networkResponse.data, "UTF-8");
                            handler.onComplete(UserParser.parseUserSummary(response),
                                    VolleyWebServiceManager.toErrorMessage(error));

                        } catch (final UnsupportedEncodingException e) {
                            handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
                            e.printStackTrace();
                        }
                    } else {
                        handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
                    }
                } else {
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
                }
            }
        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST, builder.toString(), body,
                header, listener, errorListener);
        request.setCharset("BASE64");

        request.setRequestType(WebServiceRequestEnum.POST_USER);
        // 45 second timeout, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(45000, 0, 0));

        VolleyWebServiceManager.getInstance().sendRequest(request);
    }

    /**
     * Updates an existing account with a PUT to id/{userId}?email=..., where the email query value
     * is getFirstName, URL-encoded. The body is the user document without password or external
     * login, and CountryCode comes from the country argument rather than from settings.
     */
    public void putUser(final User user, final String country, final String storeId, final WSCompletionHandler handler) {

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL")).append("id/")
                .append(user.getUserId());

        builder.append("?email=").append(DataUtils.urlEncode(user.getFirstName()));

        final String emailProgramName = ConfigurationManager.getInstance().getAppSetting("EmailProgramName");
        final String registrationSource = ConfigurationManager.getInstance().getRetailerSetting("RegistrationSource");
        final String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");

        final String body = buildUserXml(user, emailProgramName, registrationSource, chainId, storeId, country, false,
                null);
        final Map header = VolleyWebServiceManager
                .buildHeaders(ConfigurationManager.getInstance().getWsSetting("UserApiKey"), null, null);

        final Listener listener = new Listener() {

            @Override
            public void onResponse(final Object response) {
                onUserUpdated((String) response);
            }

            // The response body is ignored: on success the same User object passed in is marked
            // subscribed and handed back, so callers get their own object rather than the server's
            // copy.
            public void onUserUpdated(final String userResponse) {
                user.setSubscribed(true);
                handler.onComplete(user, null);
            }
        };

        final ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                // The error text is replaced with the description UserParser extracts from it
                // before the handler sees it; the result slot is always null here.
                final ErrorMessage msg = VolleyWebServiceManager.toErrorMessage(error);
                msg.setMessage(UserParser.parseMessageDescription(msg.getMessage()));
                handler.onComplete(null, msg);
            }
        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.PUT, builder.toString(), body,
                header, listener, errorListener);
        request.setCharset("BASE64");
        request.setRequestType(WebServiceRequestEnum.PUT_USER);

        VolleyWebServiceManager.getInstance().sendRequest(request);
    }

    /**
     * Fetches the stored account. The URL is built from the saved UserGuid and UserEmail, as base
     * + id/{guid}/chainId/{ChainID}?email={encoded email}, with the user service key in the
     * headers.
     */
    public void getUser(final WSCompletionHandler handler) {

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL")).append("id/")
                .append(prefs.getString("UserGuid", "")).append("/").append("chainId").append("/");
        builder.append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"));

        // Only the email query value is URL-encoded; the guid and the chain id are appended as
        // stored.
        builder.append("?email=").append(DataUtils.urlEncode(prefs.getString("UserEmail", "")));

        final Map header = VolleyWebServiceManager
                .buildHeaders(ConfigurationManager.getInstance().getWsSetting("UserApiKey"), null, null);
        final Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(final String response) {
                deliverParsedUser(response);
            }

            // The full user is parsed here with parseUser, unlike the summary parsing used after
            // registration and login.
            public void deliverParsedUser(final String account) {
                final User user = UserParser.parseUser(account);
                handler.onComplete(user, null);
            }
        };

        final ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }

        };

        // A GET sends no body, and unlike the PUT and POST calls no charset is set.
        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, builder.toString(), null,
                header, listener, errorListener);
        request.setRequestType(WebServiceRequestEnum.GET_USER);

        VolleyWebServiceManager.getInstance().sendRequest(request);
    }

    /**
     * Token-only external login: it uses the same endpoint, headers and response handling as
     * putCredentials, with an <auth> body carrying the provider id and the access token.
     */
    public void putCredentialsByToken(final String accessToken, final String providerId,
            final WSCompletionHandler handler) {

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL"))
                .append("credentialsext");

        final String body = buildAuthXml(accessToken, providerId);
        final Map header = VolleyWebServiceManager
                .buildHeaders(ConfigurationManager.getInstance().getWsSetting("UserApiKey"), null, null);

        final Listener listener = new Listener() {

            @Override
            public void onResponse(final Object response) {
                WSManagerUserApi.this.handleResponse(handler, (String) response);
            }
        };

        final ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                WSManagerUserApi.this.handleError(handler, error);
            }

        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.PUT, builder.toString(), body,
                header, listener, errorListener);
        request.setCharset("BASE64");

        request.setRequestType(WebServiceRequestEnum.PUT_CREDENTIALS);

        VolleyWebServiceManager.getInstance().sendRequest(request);
    }

    /**
     * External login that also supplies an email and a second token; the email goes into the Email
     * element and emailToken into Password, each only when non-blank.
     */
    public void putCredentialsWithEmail(final String accessToken, final String providerId, final String email,
            final String emailToken, final WSCompletionHandler handler) {
        {

            final StringBuilder builder = new StringBuilder()
                    .append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL"))
                    .append("credentialsext");

            final String body = buildAuthXmlWithEmail(accessToken, providerId, email, emailToken);
            final Map header = VolleyWebServiceManager
                    .buildHeaders(ConfigurationManager.getInstance().getWsSetting("UserApiKey"), null, null);

            final Listener listener = new Listener() {

                @Override
                public void onResponse(final Object response) {
                    WSManagerUserApi.this.handleResponse(handler, (String) response);
                }
            };

            final ErrorListener errorListener = new ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {
                    WSManagerUserApi.this.handleError(handler, error);
                }

            };

            final VolleyStringRequest request = new VolleyStringRequest(Request.Method.PUT, builder.toString(), body,
                    header, listener, errorListener);
            request.setCharset("BASE64");

            request.setRequestType(WebServiceRequestEnum.PUT_CREDENTIALS);

            VolleyWebServiceManager.getInstance().sendRequest(request);
        }

    }

    /**
     * Reads the user's club enrollments from the clubs service at
     * storeGroups/{StoreGroupID}/users/{guid}/clubs, passing no API key and a vendor media type to
     * buildHeaders.
     */
    public void getClubsForUser(final List clubs, final WSCompletionHandler handler) {

        // [URL]/storeGroups/[STORE_GROUP_ID]/users/[USER_ID]/clubs

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("ClubsServiceURL")).append("storeGroups/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID")).append("/users/")
                .append(prefs.getString("UserGuid", "")).append("/clubs");

        final Map header = VolleyWebServiceManager
                .buildHeaders(null, "application/vnd.samplevendor.user-clubs-enrollment+xml", null);

        final Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(final String response) {
                deliverClubs(response);
            }

            // ClubsDOMParser.updateClubs merges the response into the clubs list the caller
            // passed. Any Throwable from parsing is printed and swallowed, so the handler then
            // gets a null result and a null error, a case distinct from a network failure, which
            // always carries an error.
            public void deliverClubs(final String body) {

                List<Club> result;
                try {
                    result = ClubsDOMParser.updateClubs(clubs, body);

                } catch (final Throwable e) {
                    e.printStackTrace();
                    result = null;
                }

                handler.onComplete(result, null);
            }
        };

        final ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }

        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, builder.toString(), null,
                header, listener, errorListener);
        request.setRequestType(WebServiceRequestEnum.GET_CLUBS_FOR_USER);

        VolleyWebServiceManager.getInstance().sendRequest(request);

    }

    /**
     * Fetches the email campaigns for the configured chain using the user service key; the parsed
     * list goes straight to the handler with a null error. Campaigns share the EmailCampaign type
     * that buildUserXml reads from getMessages.
     */
    public void getEmailCampaigns(final WSCompletionHandler handler) {
        // [URL]/campaigns/[CHAIN_ID]

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("UserServiceURL")).append("campaigns/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        final Map header = VolleyWebServiceManager
                .buildHeaders(ConfigurationManager.getInstance().getWsSetting("UserApiKey"), null, null);

        final Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(final String response) {
                deliverCampaigns(response);
            }

            public void deliverCampaigns(final String body) {

                final List<EmailCampaign> result = EmailCampaignsParser.parseCampaigns(body);

                handler.onComplete(result, null);

            }
        };

        final ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }

        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, builder.toString(), null,
                header, listener, errorListener);
        request.setRequestType(WebServiceRequestEnum.GET_EMAIL_CAMPAIGNS);
        VolleyWebServiceManager.getInstance().sendRequest(request);

    }

    /**
     * Sends the enrollment document from buildClubsXml to the user's clubs path with a PUT. The
     * authorization value comes from a stored token rather than the user service key, and the same
     * vendor media type is passed for both media-type arguments and set as the request content
     * type.
     */
    public void putClubs(final List clubs, final WSCompletionHandler handler) {

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("ClubsServiceURL")).append("storeGroups/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID")).append("/users/")
                .append(prefs.getString("UserGuid", "")).append("/clubs");

        final String body = buildClubsXml(clubs);

        final VolleyErrorHandler errorListener = new VolleyErrorHandler() {

            @Override
            public void handleError(final VolleyError error) {

                // On HTTP 400 the body is decoded with the platform default charset and merged
                // into clubs, so the handler receives the updated list together with the error.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {

                    try {

                        final String response = new String(error.networkResponse.data);
                        handler.onComplete(ClubsDOMParser.updateClubs(clubs, response),
                                VolleyWebServiceManager.toErrorMessage(error));

                    } catch (final Throwable e) {
                        // If merging throws, the Throwable itself is passed as the result next to
                        // the error, so a handler of this call must check the result's type before
                        // using it.
                        handler.onComplete(e, VolleyWebServiceManager.toErrorMessage(error));
                    }

                } else {
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
                }
            }
        };

        final Map header = VolleyWebServiceManager.buildHeaders(
                DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.samplevendor.user-clubs-enrollment+xml", "application/vnd.samplevendor.user-clubs-enrollment+xml");

        final Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(final String response) {
                deliverRaw(response);
            }

            // Success hands back the raw response string unparsed, unlike getClubsForUser.
            public void deliverRaw(final String response) {
                handler.onComplete(response, null);
            }
        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.PUT, builder.toString(), body,
                header, listener, errorListener);

        // The error handler gets its reference only after the request exists, because the
        // request's constructor needs the handler first; a weak reference does not keep the
        // request alive.
        errorListener.setRequestRef(new WeakReference(request));

        request.setContentType("application/vnd.samplevendor.user-clubs-enrollment+xml");
        request.setRequestType(WebServiceRequestEnum.PUT_CLUBS);

        VolleyWebServiceManager.getInstance().sendRequest(request);

    }

    /**
     * Fetches the club setup of the store group from
     * storeGroups/{StoreGroupID}/configuration/clubs and parses it with ClubsDOMParser.parseClubs.
     * No user id is in this URL, so every user of the store group gets the same result.
     */
    public void getClubsConfiguration(final WSCompletionHandler handler) {

        final StringBuilder builder = new StringBuilder()
                .append(ConfigurationManager.getInstance().getAppSetting("ClubsServiceURL")).append("storeGroups/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("StoreGroupID"))
                .append("/configuration/clubs");

        final Map header = VolleyWebServiceManager
                .buildHeaders(null, "application/vnd.samplevendor.user-clubs-enrollment+xml", null);

        final Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(final String response) {
                deliverClubsConfiguration(response);
            }

            public void deliverClubsConfiguration(final String result) {
                handler.onComplete(ClubsDOMParser.parseClubs(result), null);
            }
        };

        final ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }

        };

        final VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, builder.toString(), null,
                header, listener, errorListener);
        request.setRequestType(WebServiceRequestEnum.GET_CLUBS_CONFIGURATION);

        VolleyWebServiceManager.getInstance().sendRequest(request);

    }

}
