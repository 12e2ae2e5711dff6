/*
 * Mirrors every log call to the Android log and to an in-memory buffer of formatted lines that is
 * uploaded through VCPAPI.LogReport. A static instance built at class load sets up the buffer and
 * a Timer that calls sendLog every 60 seconds. sendLog hands the buffer over with this object as
 * callback and sets a sending flag, and completed trims the buffer and clears the flag. logIt,
 * sendLog and completed all lock on this instance, so appends, hand-off and trimming do not
 * overlap.
 */
package com.dortevo.xclsoftphone.util;

import android.util.Log;

import com.dortevo.VCPAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class XLogger implements VCPAPI.LogReportResponseCallback
{
  private static final String TAG = "XLogger";

  private static XLogger myXLogger = new XLogger();
  private static LinkedList<String> logReport;
  private static Timer loggerTimer;
  private static SimpleDateFormat dateFormatter;
  private static final long MS_SEND_LOG_INTERVAL = 60000;
  private static Boolean sending = false;
  private static Boolean allowCapture = true;
  private static long inboundAccId = 0;

  /**
   * Each construction replaces the shared instance, buffer, formatter and timer, so getInstance
   * returns the latest one.
   */
  XLogger()
  {
    myXLogger = this;

    // Initialize the log report list
    logReport = new LinkedList<String>();
    // Initialize the date formatter
    dateFormatter = new SimpleDateFormat("yyyyMMddHHmm.ss.SSS");

    // Create a logger timer
    loggerTimer = new Timer();
    TimerTask logTask = new TimerTask()
    {
      @Override
      public void run()
      {
        sendLog();
      }
    };
    // The first upload runs one interval after construction, then once every interval after that.
    loggerTimer.schedule(logTask, MS_SEND_LOG_INTERVAL, MS_SEND_LOG_INTERVAL);
    logReport.add(getLogTime() + " I: [XLogger::Logger] Logger started");
  }

  public static XLogger getInstance()
  {
    return myXLogger;
  }

  public static void setCaptureEnable(boolean bCaptureEnable)
  {
    allowCapture = bCaptureEnable;
  }

  public static void v(String tag, String msg)
  {
    Log.v(tag, msg);
    addLog("v", tag, msg, null);
  }

  public static void d(String tag, String msg)
  {
    Log.d(tag, msg);
    addLog("d", tag, msg, null);
  }

  public static void i(String tag, String msg)
  {
    Log.i(tag, msg);
    addLog("i", tag, msg, null);
  }

  public static void w(String tag, String msg)
  {
    Log.w(tag, msg);
    addLog("w", tag, msg, null);
  }

  public static void e(String tag, String msg)
  {
    Log.e(tag, msg);
    addLog("e", tag, msg, null);
  }

  public static void v(String tag, String msg, Throwable tr)
  {
    Log.v(tag, msg, tr);
    addLog("v", tag, msg, tr);
  }

  public static void d(String tag, String msg, Throwable tr)
  {
    Log.d(tag, msg, tr);
    addLog("d", tag, msg, tr);
  }

  public static void i(String tag, String msg, Throwable tr)
  {
    Log.i(tag, msg, tr);
    addLog("i", tag, msg, tr);
  }

  public static void w(String tag, String msg, Throwable tr)
  {
    Log.w(tag, msg, tr);
    addLog("w", tag, msg, tr);
  }

  public static void e(String tag, String msg, Throwable tr)
  {
    Log.e(tag, msg, tr);
    addLog("e", tag, msg, tr);
  }

  /**
   * A cancelled Timer cannot take new tasks, so periodic uploads stop until another XLogger is
   * built; flushLog still works.
   */
  public static void stopTimerLogging()
  {
    loggerTimer.cancel();
  }

  private static void addLog(String level, String tag, String msg, Throwable tr)
  {
    XLogger logger = XLogger.getInstance();

    if (logger != null)
    {
      logger.logIt(level, tag, msg, tr);
    }
  }

  private synchronized void logIt(String level, String tag, String msg, Throwable tr)
  {
    try
    {
      // Once 2048 lines are held, new lines are dropped until a successful upload trims the
      // buffer, and setCaptureEnable(false) drops them as well. Each line holds the timestamp,
      // level, bracketed tag and message, followed by the throwable's toString.
      if ((allowCapture) && (logReport.size() < 2048))
      {
        logReport.add(getLogTime() + " " + level + ": [" + tag + "] "
                      + msg + ((tr == null) ? "" : tr.toString()));
      }
    }
    catch (Exception e)
    {
      Log.e("XLogger::logIt", "Failed to add log msg", e);
    }
  }

  private String getLogTime()
  {
    return dateFormatter.format(new Date());
  }

  public static void setInboundAccId(long inboundAccId)
  {
    XLogger.inboundAccId = inboundAccId;
  }

  public void flushLog()
  {
    sendLog();
  }

  /**
   * Runs under the lock logIt and completed take, so the list is not changed while LogReport
   * reads it and the sending flag is guarded by one lock.
   */
  private void sendLog()
  {
    synchronized (this)
    {
      // Skip if a send is already in progress
      if (!sending)
      {
        // With no VCPAPI yet, sending stays false and the next timer tick tries again.
        VCPAPI vcpapi = VCPAPI.getInstance();

        // Send log only if VCPAPI is available
        if (vcpapi != null)
        {
          // Indicate our sending logs to server
          sending = true;

          Log.d("XLogger::sendLog", "sending");
          vcpapi.LogReport(inboundAccId, logReport, this);
        }
      }
    }
  }

  @Override
  public synchronized void completed(int response, String errmsg, int attachedData)
  {
    // Only a 2xx reply trims the buffer, removing the first attachedData lines and stopping early
    // if the buffer empties; with attachedData 5 and three lines held, all three go. Any other
    // reply keeps every line for the next upload.
    if ((response >= 200) && (response < 300))
    {
      // Response is success ; remove first attachedData count of log entries
      while ((attachedData-- > 0) && (!logReport.isEmpty()))
      {
        logReport.remove(0);
      }
    }

    sending = false;
  }
}
