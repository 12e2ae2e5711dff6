/*
 * Static helpers that turn epoch-millisecond strings into local date-times in the device's default
 * zone. They test those values as today, yesterday or within the past week, and use those tests to
 * pick the label getFormattedDate returns. Each helper that takes an epoch string checks
 * isStringLong first, so null or non-numeric input yields null, false or "" rather than an
 * exception. The other helpers format durations, build file names and strip characters or tags
 * from text.
 */
package com.dortevo.xclsoftphone.util;

import com.dortevo.xclsoftphone.R;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Utils
{
  private static final String TAG = "Utils";

  /**
   * Returns null for null or non-numeric input. The instant is read in the default zone, so the
   * resulting local time depends on the device setting.
   */
  public static LocalDateTime fromEpochMilli(String epochMilli)
  {
    LocalDateTime ldt = null;

    if (isStringLong(epochMilli))
    {
      ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(epochMilli)),
          TimeZone.getDefault().toZoneId());
    }

    return ldt;
  }

  public static boolean isDateToday(String epochMilli)
  {
    if (isStringLong(epochMilli))
    {
      LocalDateTime now = LocalDateTime.now();

      return isSameDate(
          LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(epochMilli)), TimeZone.getDefault().toZoneId()),
          now);
    }

    return false;
  }

  public static String generateFileName(String prefix, String id, String fileExtension)
  {
    return prefix + "-" + id + "." + fileExtension;
  }

  public static boolean isDateYesterday(String epochMilli)
  {
    if (isStringLong(epochMilli))
    {
      LocalDateTime yesterday = LocalDateTime.now().minusDays(1);

      return isSameDate(
          LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(epochMilli)), TimeZone.getDefault().toZoneId()),
          yesterday);
    }

    return false;
  }

  /**
   * True from the start of the date seven days back up to now. The isSameDate test admits earlier
   * hours of that first day, and isBefore(now) rejects future values. Today and yesterday also
   * pass, which is why getFormattedDate tests them first.
   */
  public static boolean isDateLastWeek(String epochMilli)
  {
    boolean isLastWeek = false;

    if (isStringLong(epochMilli))
    {
      LocalDateTime now = LocalDateTime.now(), oneWeekAgo = LocalDateTime.now().minusDays(7),
          callDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(epochMilli)),
              TimeZone.getDefault().toZoneId());

      isLastWeek = (callDate.isAfter(oneWeekAgo) || isSameDate(callDate, oneWeekAgo)) && callDate.isBefore(now);
    }

    return isLastWeek;
  }

  /**
   * Yesterday gives the localized label, today gives a time such as "03:05 PM", the past week
   * gives a full weekday name, and anything older gives month/day/year. Null or non-numeric input
   * returns "".
   */
  public static String getFormattedDate(String epochMilli)
  {
    if (isDateYesterday(epochMilli))
    {
      return AppUtils.getString(R.string.yesterday);
    }
    else
    {
      DateTimeFormatter dtf = DateTimeFormatter.ofPattern("M/dd/yyyy");
      if (isDateToday(epochMilli))
      {
        dtf = DateTimeFormatter.ofPattern("hh:mm a");
      }
      else if (isDateLastWeek(epochMilli))
      {
        dtf = DateTimeFormatter.ofPattern("EEEE");
      }

      if (epochMilli != null)
      {
        LocalDateTime ldt = fromEpochMilli(epochMilli);

        if (ldt != null)
        {
          return ldt.format(dtf);
        }
      }
    }

    return "";
  }

  /**
   * For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05". Minutes are not
   * folded into hours.
   */
  public static String getFormattedDuration(long durationInMilli)
  {
    if (durationInMilli <= 0)
    {
      return "0:00";
    }
    else
    {
      return String.format("%02d:%02d",
          TimeUnit.MILLISECONDS.toMinutes(durationInMilli),
          TimeUnit.MILLISECONDS.toSeconds(durationInMilli) -
              TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMilli)));
    }
  }

  public static boolean isSameDate(LocalDateTime dt1, LocalDateTime dt2)
  {
    return dt1.getMonthValue() == dt2.getMonthValue() &&
        dt1.getDayOfMonth() == dt2.getDayOfMonth() &&
        dt1.getYear() == dt2.getYear();
  }

  /**
   * Each failed parse is logged as an error, so getFormattedDate on a non-numeric string logs
   * several times.
   */
  public static boolean isStringLong(String stringValue)
  {
    if (stringValue == null)
    {
      return false;
    }

    try
    {
      Long.parseLong(stringValue);
      return true;
    }
    catch (NumberFormatException ex)
    {
      XLogger.e("Utils::isStringLong", "ex: " + ex.getLocalizedMessage());
      return false;
    }
  }

  public static boolean containsWhiteSpace(final String text)
  {
    if (text != null)
    {
      return Pattern.compile("\\s+")
          .matcher(text).find();
    }

    XLogger.e("Utils::containsWhiteSpace", "text is null");

    return false;
  }

  public static String filterDomain(String input)
  {
    if (input != null)
    {
      return input.replaceAll(".*/", "")
          .replaceAll("[:^@><]", "")
          .replaceAll("\\[", "")
          .replaceAll("]", "")
          .replaceAll("\"", "");
    }

    return "";
  }

  /**
   * Remove HTML tags
   */
  public static String filterHtml(String html)
  {
    String result = "";

    if (html != null)
    {
      result = html.replaceAll("<[^>]*>", "");
    }

    return result;
  }
}
