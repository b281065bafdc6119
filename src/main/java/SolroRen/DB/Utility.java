/*
 * Gathers static helpers: string trimming and quoting, enum lookup by name, date parsing and UTC
 * formatting, JSON conversion through one shared Gson, and a cache for the whole process. The only
 * state is the Gson instance and the cache map, which is never cleared, so cached values last as
 * long as the class. Parse and UTFFormat build a new SimpleDateFormat on each call, since that
 * class is not thread-safe.
 */
package SolroRen.DB;

import SolroRen.DB.DBHelper.Model.Operation;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

public class Utility {

  private static final Gson gson = new Gson();
  private static final Map<String, Object> NeverExpiredMemoryCache = new ConcurrentHashMap<>();
  // formats read by Parse, the UTC one first
  private static final String[] ParseTimeFormats = { Config.ISO8601TimeFormat, Config.DefaultTimeFormat, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

  public static boolean IsNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static String Join(List<String> list, String separator) {
    return String.join(separator, list);
  }

  // escape a text for a JSON string; the caller adds the quotes
  public static String JsonQuote(String value) {
    if (value == null) {
      return Config.Empty;
    }
    String quoted = JSONObject.quote(value);
    // JSONObject.quote wraps its result in double quotes; cutting the first and last characters
    // leaves only the escaped body, so a"b becomes a\"b.
    return quoted.substring(1, quoted.length() - 1);
  }

  public static String TrimStart(String value, String trim) {
    // Removes the prefix again and again, so "__int4" with "_" gives "int4".
    while (value.startsWith(trim)) {
      value = value.substring(trim.length());
    }
    return value;
  }

  public static String TrimEnd(String value, String trim) {
    while (value.endsWith(trim)) {
      value = value.substring(0, value.length() - trim.length());
    }
    return value;
  }

  public static String removeQuote(String value) {
    // Needs at least two characters, so a lone quote stays; only one outer pair is removed, so
    // ""x"" gives "x".
    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
      return value.substring(1, value.length() - 1);
    }
    return value;
  }

  // enum constant whose name matches the value, ignoring case and spaces
  public static <E extends Enum<E>> E enumParser(Class<E> type, String value) {
    // Gives null when no constant matches; a null value throws NullPointerException.
    for (E item : type.getEnumConstants()) {
      if (item.name().equalsIgnoreCase(value.replace(" ", Config.Empty))) {
        return item;
      }
    }
    return null;
  }

  // date text in one of ParseTimeFormats, or epoch milliseconds
  public static Timestamp Parse(String value) throws ParseException {
    // All digits, with an optional minus sign, are read as milliseconds since the epoch, so "1500"
    // gives 1.5 seconds past it.
    if (value.matches("-?\\d+")) {
      return new Timestamp(Long.parseLong(value));
    }
    for (String format : ParseTimeFormats) {
      SimpleDateFormat formatter = new SimpleDateFormat(format);
      // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
      // over, so a text in the wrong format falls through to the next format.
      formatter.setLenient(false);
      if (format.equals(Config.ISO8601TimeFormat)) {
        formatter.setTimeZone(Config.UTCTimeZone);
      }
      try {
        return new Timestamp(formatter.parse(value).getTime());
      } catch (ParseException e) {
        // try the next format
      }
    }
    throw new ParseException("Unknown date format: " + value, 0);
  }

  public static Date Convert(Timestamp value) {
    return new Date(value.getTime());
  }

  public static String UTFFormat(Date value) {
    SimpleDateFormat formatter = new SimpleDateFormat(Config.ISO8601TimeFormat);
    formatter.setTimeZone(Config.UTCTimeZone);
    return formatter.format(value);
  }

  // fields that are null are left out
  public static String toJson(Object value) {
    return gson.toJson(value);
  }

  public static <T> List<T> fromJsonList(String json, Class<? extends T> type) {
    // getParameterized builds List<type>, so the elements come back as type rather than as Gson's
    // generic maps.
    return gson.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
  }

  // the operation may call this again for other keys, so no computeIfAbsent
  public static <T> T addNeverExpiredMemoryCache(String key, Operation<T> operation) throws Exception {
    // A null result cannot be stored, since ConcurrentHashMap rejects null values; the cast below
    // assumes every caller of a key expects the same type.
    if (!NeverExpiredMemoryCache.containsKey(key)) {
      NeverExpiredMemoryCache.put(key, operation.call());
    }
    return (T) NeverExpiredMemoryCache.get(key);
  }
}
