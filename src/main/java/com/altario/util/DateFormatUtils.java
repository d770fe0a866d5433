/*
 * Converts between Date objects and strings. formatDate, formatDateWithPattern, parseDate and
 * parseDateToLocal share one static SimpleDateFormat, apply their own pattern on each call, and
 * switch the process default locale to US as a side effect. A time zone set by a format call stays
 * on that formatter for later parses. The style-based methods build a new DateFormat from the
 * system configuration's locale each time and return null for a null date or on any exception.
 */
package com.altario.util;

import android.content.res.Resources;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtils {

    /**
     * Shared and mutable: its pattern and time zone are whatever the last call set.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat();

    /**
     * Parses with the from pattern in the default locale and formats with the to pattern, so going
     * from "yyyy-MM-dd" to "dd/MM/yyyy" reorders the fields. A parse error or a null or invalid
     * pattern returns the trimmed input; date itself must not be null, because it is trimmed
     * before the try.
     */
    public static String reformatDate(String date, String from, String to) {
        String newStartDate;
        date = date.trim();
        Date startDate;
        try {
            SimpleDateFormat formatterOld = new SimpleDateFormat(from, Locale.getDefault());
            startDate = formatterOld.parse(date);
            SimpleDateFormat formatterNew = new SimpleDateFormat(to);
            newStartDate = formatterNew.format(startDate);
        } catch (ParseException | NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return date;
        }
        return newStartDate;
    }

    /**
     * dateFormat is a DateFormat style such as DateFormat.SHORT. A New Zealand locale gets the
     * fixed "dd/MM/yy" pattern instead, and both branches format in GMT.
     */
    public static String formatDateLocalized(Date date, int dateFormat) {
        String formattedDate = null;
        if (date != null) {
            try {
                Resources resources = Resources.getSystem();
                Locale currentLocale = resources.getConfiguration().locale;
                if (currentLocale.getCountry().equals("NZ")) {
                    formattedDate = formatDate(date, "dd/MM/yy");
                } else {
                    DateFormat df = DateFormat.getDateInstance(dateFormat, currentLocale);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    formattedDate = df.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return formattedDate;
    }

    /**
     * Formats with the system locale's date style; a null date or any exception gives null.
     */
    public static String formatDateWithTimeZone(Date date, int dateFormat, String timeZone) {
        String formattedDate = null;
        if (date != null) {
            try {
                Resources resources = Resources.getSystem();
                Locale currentLocale = resources.getConfiguration().locale;
                DateFormat df = DateFormat.getDateInstance(dateFormat, currentLocale);
                if(!DataUtils.isBlank(timeZone)){
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                }
                formattedDate = df.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return formattedDate;
    }

    public static String formatDate(Date date, String format) {
        return formatDateWithPattern(date, format, "GMT");
    }

    /**
     * A null timeZoneId keeps whichever zone the previous call left on the shared formatter.
     */
    public static String formatDateWithPattern(Date date, String format, String timeZoneId) {
        String dateStr = null;
        // Locale.setDefault changes the default for the whole process, not just for this
        // formatter.
        if (!Locale.getDefault().equals(Locale.US)) {
            Locale.setDefault(Locale.US);
        }
        formatter.applyPattern(format);
        if (timeZoneId != null) {
            formatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        try {
            if (date != null) {
                dateStr = formatter.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateStr;
    }


    /**
     * Blank or unparseable input gives null; the parse uses whichever zone is left on the shared
     * formatter.
     */
    public static Date parseDate(String dateStr, String format) {
        Date date = null;
        if (!DataUtils.isBlank(dateStr)) {
            if (!Locale.getDefault().equals(Locale.US)) {
                Locale.setDefault(Locale.US);
            }
            formatter.applyPattern(format);
            try {
                date = formatter.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Formats in the system locale's time style and the default time zone.
     */
    public static String formatTime(Date date, int timeFormat) {
        String formattedTime = null;
        if (date != null) {
            try {
                Resources resources = Resources.getSystem();
                Locale currentLocale = resources.getConfiguration().locale;
                DateFormat df = DateFormat.getTimeInstance(timeFormat, currentLocale);
                formattedTime = df.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return formattedTime;
    }

    /**
     * Date.getTimezoneOffset is UTC minus local time in minutes, so in a UTC+2 zone it is -120,
     * and the parsed instant is moved two hours earlier.
     */
    public static Date parseDateToLocal(String dateStr, String format) {
        Date date = null;
        Date parsed = null;
        if (!DataUtils.isBlank(dateStr)) {
            if (!Locale.getDefault().equals(Locale.US)) {
                Locale.setDefault(Locale.US);
            }
            formatter.applyPattern(format);
            try {
                parsed = formatter.parse(dateStr);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsed);
                calendar.add(Calendar.MINUTE, parsed.getTimezoneOffset());
                date = calendar.getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }
}
