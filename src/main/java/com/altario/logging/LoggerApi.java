/*
 * Turns logging maps into XML log records and delivers them through WSManagerErrorEventApi,
 * keeping records on disk under logs/error and logs/info in the app's files directory. init must
 * run first to store the context and keys and to create the directories. logEvent builds a record
 * with buildLogData; error records are only written to disk, while info records are sent at once
 * and written to disk if sending fails. sendStoredLogs later sends stored files one at a time,
 * error directory before info, deleting each after the server accepts it.
 */
package com.altario.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.altario.logging.Logger.ApiLoggingLevel;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.logging.access.WSManagerErrorEventApi;
import com.altario.logging.utlis.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/*
    Main class for SDK logger api.
    This class cannot be initialized.
 */
class LoggerApi {

    /**
     * Relative paths under the files directory, e.g. "logs/error" where the separator is "/"; each
     * stored record waits in the directory for its level.
     */
    private static final String separator = File.separator;
    private static final String LOGS = "logs";
    private static final String errorDirectory = LOGS + separator + "error";
    private static final String infoDirectory = LOGS + separator + "info";

    private static LoggerApi instance = new LoggerApi();
    private Context context;
    private boolean initialized = false;
    private String appKey;
    private String chainSdn;

    private LoggerApi() {
    }

    static LoggerApi getInstance() {
        return instance;
    }

    /**
     * Resolves a name inside the app's private files directory; context must already be set by
     * init, or this throws a NullPointerException.
     */
    private File getLogFile(String filename) {
        return new File(context.getFilesDir(), filename);
    }

    /**
     * DeviceModel and ScreenSize always appear, DeviceGuid and BuildNumber only when app info has
     * them, and the network and GPS elements only when a data source is set; action parameters go
     * last inside MobileParameters.
     */
    private String buildMobileParameters(Map<String, Object> extra, Map<String, String> app, LoggerDataSource dataSource) {
        StringBuilder mobile = new StringBuilder();

        // device guid
        if (app != null) {
            String deviceGuid = app.get("KeyApiDeviceId");
            if (deviceGuid != null) {
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "DeviceGuid", deviceGuid, "DeviceGuid"));
            }
        }
        // build number
        if (app != null) {
            String buildNumber = app.get("KeyApiAppVersionCode");
            if (buildNumber != null) {
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "BuildNumber", buildNumber, "BuildNumber"));
            }
        }
        // device model
        mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "DeviceModel", Utils.getDeviceName(), "DeviceModel"));

        // screen size
        android.graphics.Point point = Utils.getScreenSize(context);
        // Locale.US keeps the digits ASCII whatever the device locale, e.g. a 1080 by 1920 screen
        // gives "1080x1920".
        String size = String.format(Locale.US, "%dx%d", point.x, point.y);
        mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "ScreenSize", size, "ScreenSize"));

        if (dataSource != null) {
            // network info
            Map<String, String> info = dataSource.getNetworkInfo();
            if (info != null) {

                // status
                String status = info.get("KeyApiNetworkStatus");
                // A missing key still emits its element with empty content, so all three network
                // elements appear whenever network info is returned.
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "NetworkStatus", status == null ? "" : status, "NetworkStatus"));

                // Network IP
                String ip = info.get("KeyApiNetworkIpAddress");
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "NetworkIP", ip == null ? "" : ip, "NetworkIP"));

                // Network SSID
                String ssid = info.get("KeyApiNetworkSsid");
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "NetworkSSID", ssid == null ? "" : ssid, "NetworkSSID"));
            } else {
                // Network Status
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "NetworkStatus", "", "NetworkStatus"));

                // Network IP
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "NetworkIP", "", "NetworkIP"));

                // Network SSID
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "NetworkSSID", "", "NetworkSSID"));
            }

            // GPS
            Map<String, String> gpsInfo = dataSource.getGpsInfo();

            if (gpsInfo != null) {
                String location = gpsInfo.get("KeyApiGpsLocation");

                StringBuilder gpsSb = new StringBuilder();

                // Expects "latitude,longitude": the first two comma-separated parts, trimmed,
                // become Latitude and Longitude, e.g. "45.50, -73.56" gives 45.50 and -73.56.
                if (location != null) {
                    // latitude
                    gpsSb.append(String.format("<%s><![CDATA[%s]]></%s>", "Latitude", location.split(",")[0].trim(), "Latitude"));

                    // longitude
                    gpsSb.append(String.format("<%s><![CDATA[%s]]></%s>", "Longitude", location.split(",")[1].trim(), "Longitude"));
                }

                // Latitude and Longitude sit directly inside GPS without CDATA; a map lacking
                // KeyApiGpsLocation gives an empty GPS element, while a null map gives an empty
                // CDATA section.
                mobile.append(String.format("<%s>%s</%s>", "GPS", location != null ? gpsSb:"", "GPS"));
            } else {
                // GPS
                mobile.append(String.format("<%s><![CDATA[%s]]></%s>", "GPS", "", "GPS"));
            }
        }

        StringBuilder retVal = mobile;
        retVal.append(buildActionParameters(extra));
        return String.format("<%s>%s</%s>", "MobileParameters", retVal, "MobileParameters");
    }

    /**
     * The file currently being sent; the completion handler deletes whatever this field holds when
     * the server answers, not a value captured when the request started.
     */
    File lastFile;

    /**
     * Registered by the first stored-file send and kept until unregisterReceivers clears them, so
     * repeated sends do not register them twice.
     */
    private BroadcastReceiver successReceiver = null;
    private BroadcastReceiver errorReceiver = null;

    /**
     * Sends one stored file and chains the rest from the completion handler: success deletes the
     * file and calls this method again, failure stops the chain until sendStoredLogs runs again.
     * An empty or unlistable error directory moves on to the info directory, so one run sends
     * error records first and info records next.
     */
    private void sendStoredFile(final File directory, final ApiLoggingLevel level) {
        String[] files = directory.list();

        if (files != null && files.length != 0) {
            FileReader fileReader;
            // listFiles gives no guaranteed order, so stored records are not necessarily sent
            // oldest first.
            lastFile = directory.listFiles()[0];

            try {
                fileReader = new FileReader(lastFile);

                String body;
                BufferedReader br = new BufferedReader(fileReader);
                // Only the first line is read; writeToFile adds no line breaks of its own, so a
                // record is read back as one line.
                body = br.readLine();
                br.close();

                int eventId = 0;
                if (level == ApiLoggingLevel.INFO) {
                    // The event number is taken from the Number element buildLogData writes,
                    // between "<Number><![CDATA[" and the next "]]>", e.g.
                    // "<Number><![CDATA[12]]>" gives 12, and non-numeric text gives 0; error
                    // records skip this because the error call takes no event number.
                    int posEventIdString = body.indexOf("<Number><![CDATA[");
                    int posEventId = posEventIdString + "<Number><![CDATA[".length();
                    String stringEventId = body.substring(posEventId, body.indexOf("]]>", posEventId));
                    try {
                        eventId = Integer.parseInt(stringEventId);
                    } catch (NumberFormatException e) {
                        eventId = 0;
                    }
                }

                if (successReceiver == null) {
                    successReceiver = new SuccessReceiver(this);
                    context.registerReceiver(successReceiver, new IntentFilter("com.altario.logging.errorevent_api_success"));
                }

                if (errorReceiver == null) {
                    errorReceiver = new ErrorReceiver(this);
                    context.registerReceiver(errorReceiver, new IntentFilter("com.altario.logging.errorevent_api_error"));
                }

                // The handler keeps this call's directory and level, so the next send continues in
                // the same directory.
                class WSHandler implements WSCompletionHandler {
                    @Override
                    public void onComplete(Object v, ErrorMessage message) {
                        // delete file stored file upon success
                        if (message == null) {
                            lastFile.delete();

                            // send next file found in the list
                            sendStoredFile(directory, level);
                        } else {
                            // On failure the file stays on disk for a later attempt, and the
                            // failure goes through Logger.logError, which starts a new error
                            // event.
                            String errorMessage = message.getMessage();

                            if (errorMessage != null) {
                                Logger.getInstance().logError(errorMessage);
                            }
                        }
                    }
                }

                WSHandler handler = new WSHandler();

                switch (level) {
                    case INFO:
                        WSManagerErrorEventApi.getInstance().logInfo(body, eventId, appKey, chainSdn, handler);
                        break;
                    case ERROR:
                        WSManagerErrorEventApi.getInstance().logError(body, appKey, chainSdn, handler);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Only an empty error directory moves on; an empty info directory ends the run.
            if (level == ApiLoggingLevel.ERROR) {
                sendStoredLogs(ApiLoggingLevel.INFO);
            }
        }
    }

    /**
     * Each record gets its own file named by the current time in milliseconds; dir is that file,
     * and append mode makes two records written in the same millisecond share one file.
     */
    private void writeToFile(String xml, ApiLoggingLevel level) {
        String directory = null;

        switch (level) {
            case INFO:
                directory = infoDirectory;
                break;
            case ERROR:
                directory = errorDirectory;
                break;
        }

        try {
            // write log to file in case of and error
            File dir = new File(context.getFilesDir(), directory + separator +
                    Calendar.getInstance().getTimeInMillis());
            FileWriter file = new FileWriter(dir, true);
            file.write(xml);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error records are never sent from here: they are only stored and go out with the next
     * sendStoredLogs. Info records are sent right away with their event number; id is not null
     * here because buildLogData returns null without a LoggerEventId, and logEvent then skips this
     * call.
     */
    private void sendEvent(final String body, LoggerEventId id, final ApiLoggingLevel level) {
        StringBuilder sb = new StringBuilder();
        String xml = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><Log>%s</Log>",
                sb.append(String.format("<LogData>%s</LogData>", body)));
        if (level == ApiLoggingLevel.ERROR) {
            writeToFile(xml, level);
        } else {
            WSManagerErrorEventApi.getInstance().logInfo(xml, id.getId(), appKey, chainSdn, new WSCompletionHandler() {
                @Override
                public void onComplete(Object v, ErrorMessage message) {
                    // there was an error
                    if (message != null) {
                        // A failed info send is kept in logs/info for a later run, and its Number
                        // element lets sendStoredFile read the event number back.
                        writeToFile(xml, level);

                        String errorMessage = message.getMessage();

                        if (errorMessage != null) {
                            Logger.getInstance().logError(errorMessage);
                        }
                    }
                }
            });
        }
    }

    /*
        Build xml string data to be send to server.
        @param Hash with different parameters.

        @return String with built xml.
     */
    private String buildLogData(Map<String, Object> extra) {
        StringBuilder body = new StringBuilder();

        LoggerDataSource dataSource = Logger.getInstance().getDataSource();

        Map<String, String> app = null;
        if (dataSource != null) {
            app = dataSource.getAppInfo();
        }

        Object lineObj = extra.get("KeyApiSourceLine");

        if (lineObj != null && lineObj instanceof Integer) {
            body.append(String.format(Locale.US, "<%s><![CDATA[%d]]></%s>", "Line", (Integer) lineObj, "Line"));
        }

        // Stays null when KeyEventId is missing or not a LoggerEventId, so logEvent sends nothing
        // and any Line element built above is dropped.
        String logData = null;
        Object object = extra.get("KeyEventId");
        if (object != null && object instanceof LoggerEventId) {
            LoggerEventId eventId = (LoggerEventId) object;

            // eventId
            body.append(String.format(Locale.US, "<%s><![CDATA[%d]]></%s>", "Number", eventId.getId(), "Number"));

            // currentDate
            Date currentDate = new Date();
            // The time is taken when the record is built, not when it is sent, so stored records
            // keep their original time.
            String date = Utils.formatDate(currentDate, "yyyy-MM-dd HH:mm:ss.SSS");
            body.append(String.format("<%s><![CDATA[%s]]></%s>", "DateTime", date, "DateTime"));

            Object fixMeObject = extra.get("KeyApiSourceFile");
            if (fixMeObject != null && fixMeObject instanceof String) {
                body.append(String.format("<%s><![CDATA[%s]]></%s>", "Method", fixMeObject, "Method"));
            }
            Object message = extra.get("KeyApiParameters");

            // fall back to a generic message built from the event number
            String text = !Utils.isBlank(eventId.getMessage()) ? eventId.getMessage()
                    : String.format(Locale.US, "logMessage_%d", eventId.getId());
            // An event with id 12 and a blank message gets the text "logMessage_12"; OS and
            // Version appear on every record, Version from the platform release string.
            body.append(String.format("<%s><![CDATA[%s]]></%s>", "OS", "Android OS", "OS"));
            body.append(String.format("<%s><![CDATA[%s]]></%s>", "Version", Build.VERSION.RELEASE, "Version"));

            if (app != null) {
                String appId = app.get("KeyApiAppId");
                if (appId != null) {
                    body.append(String.format("<%s><![CDATA[%s]]></%s>", "AppId", appId, "AppId"));
                }
                String appName = app.get("KeyApiAppName");
                if (appName != null) {
                    body.append(String.format("<%s><![CDATA[%s]]></%s>", "AppName", appName, "AppName"));
                }
                String appVersion = app.get("KeyApiAppVersion");
                if (appVersion != null) {
                    body.append(String.format("<%s><![CDATA[%s]]></%s>", "AppVersion", appVersion, "AppVersion"));
                }
            }

            // add message, universal parameters and mobile stuff
            logData = body.append(String.format("<%s><![CDATA[%s]]></%s>", "Message", text, "Message"))
                    .append(buildUniversalParameters(app))
                    .append(buildMobileParameters(extra, app, dataSource)).toString();
        }

        // Element order: Line, Number, DateTime, Method, OS, Version, app fields, Message,
        // UniversalParameters, MobileParameters.
        return logData;
    }

    /**
     * Always returns the UniversalParameters wrapper, empty when app info is null, adding each of
     * the six ids only when its key is present.
     */
    private String buildUniversalParameters(Map<String, String> app) {
        StringBuilder body = new StringBuilder();
        if (app != null) {
            // User Guid
            String userGuid = app.get("KeyApiUserId");
            if (userGuid != null) {
                body.append(String.format("<%s><![CDATA[%s]]></%s>", "UserGuid", userGuid, "UserGuid"));
            }

            // ChainID
            String chainId = app.get("KeyApiChainId");
            if (chainId != null) {
                body.append(String.format("<%s><![CDATA[%s]]></%s>", "ChainID", chainId, "ChainID"));
            }

            // StoreID
            String storeId = app.get("KeyApiStoreId");
            if (storeId != null) {
                body.append(String.format("<%s><![CDATA[%s]]></%s>", "StoreId", storeId, "StoreId"));
            }

            // StoreGroupId
            String storeGroupId = app.get("KeyApiStoreGroupId");
            if (storeGroupId != null) {
                body.append(String.format("<%s><![CDATA[%s]]></%s>", "StoreGroupId", storeGroupId, "StoreGroupId"));
            }

            // AIG
            String aig = app.get("KeyApiAIG");
            if (aig != null) {
                body.append(String.format("<%s><![CDATA[%s]]></%s>", "AIG", aig, "AIG"));
            }

            // SessionGUID
            String sessionGuid = app.get("KeyApiSessionGUID");
            if (sessionGuid != null) {
                body.append(String.format("<%s><![CDATA[%s]]></%s>", "SessionGUID", sessionGuid, "SessionGUID"));
            }
        }

        return String.format("<%s>%s</%s>", "UniversalParameters", body, "UniversalParameters");
    }

    /**
     * Resetting each field to null lets the next sendStoredFile register fresh receivers.
     */
    final void unregisterReceivers() {
        if (successReceiver != null) {
            context.unregisterReceiver(successReceiver);
            successReceiver = null;
        }

        if (errorReceiver != null) {
            context.unregisterReceiver(errorReceiver);
            errorReceiver = null;
        }
    }

    private static String ACTION = "ActionParameters";

    /**
     * KeyApiParameters is inserted as is, without a CDATA section, so it must already be
     * well-formed XML text; a non-string value gives an empty ActionParameters element.
     */
    private String buildActionParameters(Map<String, Object> extra) {
        StringBuilder parameters = new StringBuilder();
        Object message = extra.get("KeyApiParameters");
        if (message != null && message instanceof String) {
            parameters.append(message);
        }

        return String.format("<%s>%s</%s>", ACTION, parameters, ACTION);
    }

    /**
     * Does nothing unless KeyLoggingContext holds a Context; ErrorEventApiKey and ChainSDN are
     * cast to String, so other value types throw ClassCastException.
     */
    void init(Map<String, Object> extra) {
        Object object = extra.get("KeyLoggingContext");
        if (object != null && object instanceof Context) {
            context = (Context) object;
            appKey = (String) extra.get("ErrorEventApiKey");
            chainSdn = (String) extra.get("ChainSDN");

            // The directories are made only when logs is missing, and initialized turns true only
            // if all three mkdir calls succeed in this call; if logs already exists it stays
            // false.
            File dir = getLogFile(LOGS);
            if (!dir.exists()) {
                boolean boolHasDirCreated = dir.mkdir();
                boolean hasErrorDirCreated = getLogFile(errorDirectory).mkdir();
                boolean hasInfoDirCreated = getLogFile(infoDirectory).mkdir();
                if (boolHasDirCreated && hasErrorDirCreated && hasInfoDirCreated) {
                    initialized = true;
                }
            }
        }
    }

    /**
     * Sends stored error and then info records only when initialized is false and a context is
     * set, e.g. on a launch where logs already existed.
     */
    void flushErrors() {
        if (!initialized && context != null) {
            sendStoredLogs(ApiLoggingLevel.ERROR);
        }
    }

    void stop() {
    }

    /**
     * KeyEventId is cast unchecked, so a value of another type throws; a missing or
     * non-ApiLoggingLevel level, or a null or empty record, sends nothing.
     */
    void logEvent(Map<String, Object> extra) {
        LoggerEventId eventId = (LoggerEventId) extra.get("KeyEventId");
        Object object = extra.get("KeyApiLoggingLevel");
        if (object != null && object instanceof ApiLoggingLevel) {
            String logData = buildLogData(extra);
            if(logData !=null && !logData.equals(""))
             sendEvent(logData, eventId, (ApiLoggingLevel) object);
        }
    }

    /*
        Tries to send stored error or info logs.
        @param type of event to be sent: ERROR or INFO.
     */
    public void sendStoredLogs(ApiLoggingLevel level) {
        // ERROR sends stored error records and then info records, while INFO sends only info
        // records.
        switch (level) {
            case INFO:
                sendStoredFile(getLogFile(infoDirectory), ApiLoggingLevel.INFO);
                break;
            case ERROR:
                sendStoredFile(getLogFile(errorDirectory), ApiLoggingLevel.ERROR);
                break;
        }
    }


}
