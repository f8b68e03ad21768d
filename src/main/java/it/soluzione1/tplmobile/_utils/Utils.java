package it.soluzione1.tplmobile._utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Parcheggio;
import it.soluzione1.tplmobile._model.TariffaZonaParcometro;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Shared default for missing arrays. Callers only read it and some compare results against
     * this very instance, so it must never be modified.
     */
    public static final JSONArray JSON_ARRAY_EMPTY = new JSONArray();
    public static final JSONArray JSON_ARRAY_NULL = null;
    /**
     * Shared default for missing objects; callers only read it.
     */
    public static final JSONObject JSON_OBJECT_EMPTY = new JSONObject();
    /**
     * Deliberately null: callers test the result of getField against null to detect a missing
     * object.
     */
    public static final JSONObject JSON_OBJECT_NULL = null;

    /**
     * Shared SimpleDateFormat instances are not thread-safe, so they should be used from the main
     * thread only.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);
    /**
     * Date-time format of the web services, for example 20240315143000.
     */
    public static final DateFormat transitFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY);

    private static final String WS_DATE_TIME_PATTERN = "yyyyMMddHHmmss";
    private static final String DB_DATE_PATTERN = "yyyy-MM-dd";
    private static final String EURO = "\u20AC";

    private Utils() {

    }

    /**
     * True only when jo is not null, has the key and the value is not JSON null.
     */
    public static boolean existFieldInJson(JSONObject jo, String key) {
        return jo != null && key != null && jo.has(key) && !jo.isNull(key);
    }

    /**
     * Numbers and other values are returned as text, like optString. A null object, a missing key
     * or a JSON null give def.
     */
    public static String getField(JSONObject jo, String key, String def) {
        if (!existFieldInJson(jo, key)) return def;
        Object value = jo.opt(key);
        return value != null ? value.toString() : def;
    }

    /**
     * Numeric text is accepted; anything not convertible gives def.
     */
    public static int getField(JSONObject jo, String key, int def) {
        if (!existFieldInJson(jo, key)) return def;
        return jo.optInt(key, def);
    }

    public static long getField(JSONObject jo, String key, long def) {
        if (!existFieldInJson(jo, key)) return def;
        return jo.optLong(key, def);
    }

    public static double getField(JSONObject jo, String key, double def) {
        if (!existFieldInJson(jo, key)) return def;
        return jo.optDouble(key, def);
    }

    /**
     * The text values "true" and "false" are accepted, ignoring case.
     */
    public static boolean getField(JSONObject jo, String key, boolean def) {
        if (!existFieldInJson(jo, key)) return def;
        return jo.optBoolean(key, def);
    }

    /**
     * A value that is not an object gives def.
     */
    public static JSONObject getField(JSONObject jo, String key, JSONObject def) {
        if (!existFieldInJson(jo, key)) return def;
        Object value = jo.opt(key);
        return value instanceof JSONObject ? (JSONObject) value : def;
    }

    /**
     * A value that is not an array gives def, the very same instance.
     */
    public static JSONArray getField(JSONObject jo, String key, JSONArray def) {
        if (!existFieldInJson(jo, key)) return def;
        Object value = jo.opt(key);
        return value instanceof JSONArray ? (JSONArray) value : def;
    }

    /**
     * Builds protocol://host:port/uri. A "/" is added when uri does not start with one, and the
     * ":port" part is left out when port is empty.
     */
    public static String composeRestUri(String protocol, String host, String port, String uri) {
        String path = uri != null ? uri : "";
        if (!path.startsWith("/")) path = "/" + path;
        String portPart = (port != null && port.length() > 0) ? ":" + port : "";
        return protocol + "://" + host + portPart + path;
    }

    /**
     * Every caller passes false; the flag does not change the result.
     */
    public static String composeRestUri(String protocol, String host, String port, String uri, boolean alternativePath) {
        return composeRestUri(protocol, host, port, uri);
    }

    /**
     * Device descriptor sent as "device" in every request: os, osVersion, model and, when
     * Globals.appContext is set, appVersion. Never throws; fields that cannot be read are left out.
     */
    public static JSONObject getDeviceObject() {
        JSONObject device = new JSONObject();
        try {
            device.put("os", "android");
            device.put("osVersion", Build.VERSION.RELEASE);
            device.put("model", Build.MODEL);
            Context context = Globals.getInstance().appContext;
            if (context != null) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                device.put("appVersion", packageInfo.versionName);
            }
        } catch (Exception e) {
            Log.w(TAG, "getDeviceObject: " + e);
        }
        return device;
    }

    /**
     * Overwrites the app-private file fileName with content in UTF-8. Failures are only logged.
     */
    public static void writeFile(String content, String fileName) {
        Context context = Globals.getInstance().appContext;
        if (context == null || fileName == null) return;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write((content != null ? content : "").getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "writeFile " + fileName + ": " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Content of the app-private file fileName read as UTF-8, or "" when it is missing or
     * unreadable. Never null.
     */
    public static String loadDataFrom(String fileName) {
        Context context = Globals.getInstance().appContext;
        if (context == null || fileName == null) return "";
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of text, 40 characters. Login callers use its first
     * 16 characters as the AES key.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    /**
     * Italian style with two decimals and no grouping, for example 1.5 gives "1,50 €".
     */
    public static String formatCurrency(double value) {
        return String.format(Locale.ITALY, "%.2f", value) + " " + EURO;
    }

    /**
     * Parses numero with default region IT and formats it, for example INTERNATIONAL gives
     * "+39 333 123 4567" and E164 "+393331234567". On failure the input comes back unchanged; a
     * null input gives "".
     */
    public static String formattaNumeroDiTelefono(String numero, PhoneNumberUtil.PhoneNumberFormat formato) {
        if (numero == null) return "";
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(numero, "IT");
            return phoneUtil.format(phoneNumber, formato);
        } catch (NumberParseException e) {
            return numero;
        } catch (Exception e) {
            return numero;
        }
    }

    /**
     * Marker title: the park name, or its address when the name is empty.
     */
    public static String creaTestoCalloutParcheggio(Parcheggio parcheggio) {
        if (parcheggio == null) return "";
        String denominazione = parcheggio.getDenominazione();
        if (denominazione != null && denominazione.length() > 0) return denominazione;
        String indirizzo = parcheggio.getIndirizzo();
        return indirizzo != null ? indirizzo : "";
    }

    /**
     * Marker snippet, one item per line, as built inline in Activity_AcquistaSosta: capacity, free
     * places when known (>= 0), hourly rate when positive and paid hours "HH:mm-HH:mm" when both
     * ends are present. Rate and hours come from the park's tariff zone, if any.
     */
    public static String creaSnippetCalloutParcheggio(Parcheggio parcheggio) {
        if (parcheggio == null) return "";
        Context context = Globals.getInstance().appContext;
        String snippet = context.getString(R.string.PARKINGDETAIL_LABEL_CAPACITY) + " " + parcheggio.getCapienza();

        // Values below zero mean the free-space count is unknown, so that line is omitted.
        if (parcheggio.getPostiLiberi() > -1) {
            snippet = snippet + "\n" + context.getString(R.string.PARKINGDETAIL_LABEL_FREEPARK) + " " + parcheggio.getPostiLiberi();
        }

        TariffaZonaParcometro tariffa = parcheggio.getTariffaZonaParcometro();
        if (tariffa != null) {
            if (tariffa.getTariffaOraria() > 0.0) {
                snippet = snippet + "\n" + context.getString(R.string.PARKINGFIND_PRICEHOUR) + " " + formatCurrency(tariffa.getTariffaOraria());
            }

            String s1 = tariffa.getInizioOraPagamentoAttivo();
            String s2 = tariffa.getFineOraPagamentoAttivo();
            if (s1 != null && s2 != null && s1.length() > 0 && s2.length() > 0) {
                // "HHmm" -> "HH:mm"; other lengths are shown as they are.
                if (s1.length() == 4) s1 = s1.substring(0, 2) + ":" + s1.substring(2);
                if (s2.length() == 4) s2 = s2.substring(0, 2) + ":" + s2.substring(2);
                snippet = snippet + "\n" + context.getString(R.string.SOSTA_ORARIO_DI_APERTURA) + " " + s1 + "-" + s2;
            }
        }
        return snippet;
    }

    /**
     * value is seconds after midnight: sets the time of day of target in place (date kept,
     * milliseconds 0). Values of 24 h or more roll into the next day. A null target or a negative
     * value leaves everything unchanged.
     */
    public static void parseTime(Calendar target, int value) {
        if (target == null || value < 0) return;
        target.set(Calendar.HOUR_OF_DAY, value / 3600);
        target.set(Calendar.MINUTE, (value % 3600) / 60);
        target.set(Calendar.SECOND, value % 60);
        target.set(Calendar.MILLISECOND, 0);
    }

    /**
     * "HH:mm", for example 08:05; "" for null.
     */
    public static String formatTime(Calendar calendar) {
        if (calendar == null) return "";
        return String.format(Locale.ITALY, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Parses the web-service format yyyyMMddHHmmss. Returns null for null, empty or invalid text.
     */
    public static Date parseWsDateTime(String text) {
        if (text == null || text.length() == 0) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(WS_DATE_TIME_PATTERN, Locale.ITALY);
            format.setLenient(false);
            return format.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * dateFormat + " " + timeFormat, for example "15/03/2024 14:30"; "" for null.
     */
    public static String formatDateTime(Date date) {
        if (date == null) return "";
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /**
     * "yyyy-MM-dd" with anything after it (such as a time) becomes "dd/MM/yyyy". Text that does
     * not parse comes back unchanged; null gives "".
     */
    public static String fromDBStringDateToUserStringDate(String dbDate) {
        if (dbDate == null) return "";
        if (dbDate.length() < DB_DATE_PATTERN.length()) return dbDate;
        try {
            SimpleDateFormat dbFormat = new SimpleDateFormat(DB_DATE_PATTERN, Locale.ITALY);
            dbFormat.setLenient(false);
            Date date = dbFormat.parse(dbDate.substring(0, DB_DATE_PATTERN.length()));
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(date);
        } catch (Exception e) {
            return dbDate;
        }
    }

    /**
     * Rounded to the minute, at least 1 min for a positive duration. Short form "5 min",
     * "1 h 5 min", "2 h"; long form "5 minuti", "1 ora 5 minuti", "2 ore".
     */
    public static String formatTimeDuration(int seconds, boolean longForm) {
        int totaleMinuti = seconds > 0 ? (seconds + 30) / 60 : 0;
        if (seconds > 0 && totaleMinuti == 0) totaleMinuti = 1;
        int ore = totaleMinuti / 60;
        int minuti = totaleMinuti % 60;

        String result = "";
        if (ore > 0) {
            result = ore + (longForm ? (ore == 1 ? " ora" : " ore") : " h");
        }
        if (minuti > 0 || ore == 0) {
            if (result.length() > 0) result = result + " ";
            result = result + minuti + (longForm ? (minuti == 1 ? " minuto" : " minuti") : " min");
        }
        return result;
    }

    /**
     * "350 m" below 1000 m, otherwise kilometres with one decimal, for example "1,2 km". context
     * is not used.
     */
    public static String formatDistance(Context context, int meters) {
        if (meters < 1000) return meters + " m";
        return String.format(Locale.ITALY, "%.1f", meters / 1000.0) + " km";
    }

    /**
     * Integer text (surrounding spaces allowed), or def when text is null or not a number.
     */
    public static int parseNumber(String text, int def) {
        if (text == null) return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Decimal text with either "." or "," as separator, or def when text is null or not a number.
     */
    public static double parseNumber(String text, double def) {
        if (text == null) return def;
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
