package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Utility class for time-related stuff
 */
public class JSATimeUtil
{
  public static final String SIMPLE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";

  public static String humanReadableDuration(long milliseconds)
  {
    return humanReadableDuration(milliseconds, false);
  }

  /**
   * Splits into days, hours, minutes, seconds and milliseconds, dropping zero units. Example:
   * 90061001 ms gives "1 day 1 hour 1 minute 1 second", plus "1 millisecond" if requested.
   */
  public static String humanReadableDuration(long milliseconds, boolean includeMilliseconds)
  {
    long l = milliseconds;

    long ms = l % 1000;
    l = l / 1000;
    long s = l % 60;
    l = l / 60;
    long m = l % 60;
    l = l / 60;
    long h = l % 24;
    l = l / 24;
    long d = l;

    List<String> parts = new ArrayList<>();
    if (d != 0)
    {
      parts.add(d + (d == 1 ? " day" : " days"));
    }
    if (h != 0)
    {
      parts.add(h + (h == 1 ? " hour" : " hours"));
    }
    if (m != 0)
    {
      parts.add(m + (m == 1 ? " minute" : " minutes"));
    }
    if (s != 0)
    {
      parts.add(s + (s == 1 ? " second" : " seconds"));
    }

    if (!includeMilliseconds && (parts.size() == 0))
    {
      return "less than a second";
    }
    else
    {
      // With milliseconds requested, a duration under a second still yields "0 milliseconds"
      // rather than an empty string.
      if (includeMilliseconds && ((parts.size() == 0) || (ms != 0)))
      {
        parts.add(ms + (ms == 1 ? " millisecond" : " milliseconds"));
      }

      return JSAArrayUtil.join(parts, " ");
    }
  }

  /**
   * The hours field appears only when nonzero. Example: 3725000 gives "01:02:05" and 65000 gives
   * "01:05". Leftover milliseconds are truncated.
   */
  public static String formatHoursMinutesSeconds(int milliseconds)
  {
    int totalSecs = milliseconds/1000;
    int hours = totalSecs / 3600;
    int restSecs = totalSecs % 3600;
    int minutes = restSecs / 60;
    int seconds = restSecs % 60;
    StringBuffer timeBldr = new StringBuffer();
    if (hours > 0)
    {
      if (hours < 10)
      {
        timeBldr.append(0);
      }
      timeBldr.append(hours);
      timeBldr.append(":");
    }
    if (minutes < 10)
    {
      timeBldr.append("0");
    }
    timeBldr.append(minutes);
    timeBldr.append(":");
    if (seconds < 10)
    {
      timeBldr.append("0");
    }
    timeBldr.append(seconds);
    return timeBldr.toString();
  }

  /**
   * Calculates the person's age from a Date object for their date of birth
   *
   * @param birth A Date object representing the date of birth
   * @return The person's age
   * @deprecated Pass a Calendar to the function instead
   */
  @Deprecated
  public static int calculateAge(Date birth)
  {
    // Date.getYear() is relative to 1900
    Calendar cal = new GregorianCalendar(birth.getYear() + 1900, birth.getMonth(), birth.getDate());
    GregorianCalendar today = new GregorianCalendar();

    return calculateAge(cal, today);
  }

  /**
   * Calculates the person's age from a Calendar object for their date of birth
   *
   * @param birth A Calendar object representing the date of birth
   * @return The person's age
   */
  public static int calculateAge(Calendar birth)
  {
    GregorianCalendar today = new GregorianCalendar();

    return calculateAge(birth, today);
  }

  /**
   * Calculates the person's age from Date objects for their date of birth and today
   *
   * @param birth A Date object representing the date of birth
   * @param today A Date object representing today
   * @return The person's age
   * @deprecated Pass Calendars to the function instead
   */
  @Deprecated
  public static int calculateAge(Date birth, Date today)
  {
    if ((birth == null) || (today == null))
    {
      throw new IllegalArgumentException();
    }

    // getYear() here is 1900-based and not adjusted. Both dates get the same offset, so the
    // difference in years is preserved.
    Calendar bd = new GregorianCalendar(birth.getYear(), birth.getMonth(), birth.getDate());
    Calendar td = new GregorianCalendar(today.getYear(), today.getMonth(), today.getDate());

    return calculateAge(bd, td);
  }

  /**
   * Calculates the person's age from Calendar objects for their date of birth and today
   *
   * @param birth A Calendar object representing the date of birth
   * @param today A Calendar object representing today
   * @return The person's age
   */
  public static int calculateAge(Calendar birth, Calendar today)
  {
    if ((birth == null) || (today == null))
    {
      throw new IllegalArgumentException();
    }

    // The time of day is dropped, so only the calendar dates are compared.
    GregorianCalendar birthDate = new GregorianCalendar(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    GregorianCalendar todayDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    if(birthDate.after(todayDate))
    {
      throw new IllegalArgumentException("date of birth is after today");
    }
    // One year is subtracted when the birthday has not yet come this year. Example: born 10 June
    // 2000, on 9 June 2020 the age is 19, and on 10 June it is 20.
    int years = todayDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
    if (birthDate.get(Calendar.MONTH) > todayDate.get(Calendar.MONTH))
    {
      years--;
    }
    else if (birthDate.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH))
    {
      if (birthDate.get(Calendar.DATE) > todayDate.get(Calendar.DATE))
      {
        years--;
      }
    }

    return years;
  }

  @SuppressLint("SimpleDateFormat")
  public static String encodeDate(Date date)
  {
    if (date == null)
    {
      throw new IllegalArgumentException();
    }

    // The format includes milliseconds and the zone offset, so the value can be decoded back to
    // the same instant.
    String dateStr = new SimpleDateFormat(DATE_ENCODING_FORMAT).format(date);
    return dateStr;
  }

  @SuppressLint("SimpleDateFormat")
  public static Date decodeDate(String dateStr) throws ParseException
  {
    if (dateStr == null)
    {
      throw new IllegalArgumentException();
    }

    Date date = new SimpleDateFormat(DATE_ENCODING_FORMAT).parse(dateStr);
    return date;
  }

  /**
   * A null string still throws, because the IllegalArgumentException is not caught. Only a parse
   * failure yields defaultTime.
   */
  public static Date decodeDate(String dateStr, final Date defaultTime)
  {
    Date date = defaultTime;
    try
    {
      date = decodeDate(dateStr);
    }
    catch (ParseException ignored) {}

    return date;
  }

  /**
   * Rounds a date to the nearest minute grain
   * @param time The time to round
   * @param rounding The minute rounding grain
   * @return The rounded time
   */
  public static Calendar roundMinutes(Calendar time, int rounding)
  {
    // Rounds to the nearest multiple; a tie rounds down. Example: with rounding 15, 7 becomes 0,
    // and 8 becomes 15 with an hour carry when needed. The given calendar is changed and returned.
    // A rounding of zero throws ArithmeticException.
    int rem = time.get(Calendar.MINUTE) % rounding;
    time.add(Calendar.MINUTE, (rem <= rounding/2) ? -rem : (rounding - rem));
    time.set(Calendar.SECOND, 0);
    time.set(Calendar.MILLISECOND, 0);
    return time;
  }

  /**
   * Returns a copy of the calendar set to the given time zone
   *
   * @param cal the calendar to convert
   * @param tz the target time zone
   * @return the converted calendar
   */
  public static Calendar toTimeZone(Calendar cal, TimeZone tz)
  {
    if (cal == null)
    {
      throw new IllegalArgumentException("calendar cannot be null");
    }
    if (tz == null)
    {
      throw new IllegalArgumentException("time zone cannot be null");
    }
    // Copies the instant, then switches the zone, so the moment in time is unchanged and only the
    // field values are reinterpreted.
    Calendar convertedCal = Calendar.getInstance(cal.getTimeZone());
    convertedCal.setTime(cal.getTime());
    convertedCal.setTimeZone(tz);
    return convertedCal;
  }

  /**
   * Formats the date in the current device time zone: yyyy-MM-dd HH:mm:ss
   *
   * @param cal the Calendar date to format
   * @return the string representation of the date in the device time zone
   */
  public static String formatDateInDeviceTimeZone(Calendar cal)
  {
    if (cal == null)
    {
      throw new IllegalArgumentException();
    }

    return formatDateInDeviceTimeZone(cal, SIMPLE_DATE_TIME_FORMAT);
  }

  /**
   * Formats the date in the current device time zone with the specified format string
   *
   * @param cal the Calendar date to format
   * @param format the string format to use
   * @return the string representation of the date in the device time zone
   */
  public static String formatDateInDeviceTimeZone(Calendar cal, String format)
  {
    if ((cal == null) || (format == null))
    {
      throw new IllegalArgumentException();
    }

    return formatDateInTimeZone(cal, format, TimeZone.getDefault());
  }

  /**
   * Formats the date in the Calendar's own time zone: yyyy-MM-dd HH:mm:ss
   * @param cal the calendar date
   * @return the string representation of the date in the calendar's time zone
   */
  public static String formatDateInCalendarTimeZone(Calendar cal)
  {
    if (cal == null)
    {
      throw new IllegalArgumentException();
    }

    return formatDateInCalendarTimeZone(cal, SIMPLE_DATE_TIME_FORMAT);
  }

  /**
   * Formats the date in the Calendar's own time zone with the specified format string
   * @param cal the calendar date to format
   * @param format the string format to use
   * @return the string representation of the date in the calendar's time zone
   */
  public static String formatDateInCalendarTimeZone(Calendar cal, String format)
  {
    if (cal == null)
    {
      throw new IllegalArgumentException();
    }

    // A null format falls back to the default pattern, unlike the device-zone variant, which
    // throws.
    return formatDateInTimeZone(cal, (format != null) ? format : SIMPLE_DATE_TIME_FORMAT, cal.getTimeZone());
  }

  /**
   * Formats the date in the specified time zone: yyyy-MM-dd HH:mm:ss
   *
   * @param cal the Calendar date to format
   * @param tz the time zone to use
   * @return the string representation of the date in the specified time zone
   */
  public static String formatDateInTimeZone(Calendar cal, TimeZone tz)
  {
    if (cal == null)
    {
      throw new IllegalArgumentException();
    }

    return formatDateInTimeZone(cal, SIMPLE_DATE_TIME_FORMAT, tz);
  }

  /**
   * Formats the date in the specified time zone with the specified format string
   *
   * @param cal the Calendar date to format
   * @param format the string format to use
   * @param tz the time zone to use
   * @return the string representation of the date in the specified time zone
   */
  @SuppressLint("SimpleDateFormat")
  public static String formatDateInTimeZone(Calendar cal, String format, TimeZone tz)
  {
    if ((cal == null) || (format == null))
    {
      throw new IllegalArgumentException();
    }

    SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
    // A null zone leaves the formatter's default zone in place.
    simpleFormat.setTimeZone(tz);
    return simpleFormat.format(cal.getTime());
  }

  /**
   *
   * @param date a string representation of the date
   * @param format the format in which the string representation of the date is encoded
   * @param tz the time zone in which the string representation of the date is encoded
   * @return a Calendar object representing the parsed date
   * @throws ParseException if the date string cannot be parsed according to the specified format
   */
  @SuppressLint("SimpleDateFormat")
  public static Calendar parseDateInTimeZone(String date, String format, TimeZone tz) throws ParseException
  {
    if ((date == null) || (format == null) || (tz == null))
    {
      throw new IllegalArgumentException();
    }

    Calendar cal = Calendar.getInstance(tz);
    SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
    simpleFormat.setTimeZone(tz);
    cal.setTime(simpleFormat.parse(date));

    return cal;
  }
}
