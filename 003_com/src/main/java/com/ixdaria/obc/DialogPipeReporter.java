/*
 * Sends XML progress and close messages for one dialog, identified by id and type, over a named
 * pipe. Sending goes through WindowsUtil. Each progress message is first written to the optional
 * log with a timestamp prefix. closeDialog sends the close message once and then calls markClosed,
 * which sets closed and releases the latch for anything waiting on it. Once the reporter is
 * inactive, later progress calls send nothing.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;

import java.util.Calendar;

public class  DialogPipeReporter
{
  String dialogId;
  String dialogType;
  private String pipeName;
  private WindowsUtil windowsUtil;
  boolean closed;
  /**
   * Released by markClosed, so code waiting on this latch can go on once the dialog is closed.
   */
  TimedLatch waiter;
  /**
   * Set to true on construction and cleared by the first closeDialog; it gates both kinds of send.
   */
  private boolean active;
  private RotatingLogWriter logger;
  public static DialogPipeReporter instance = null;

  /**
   * Reports the dialog dialogId of dialogType through the pipe pipeName; logger may be null.
   */
  public DialogPipeReporter(String dialogId, String dialogType, String pipeName, WindowsUtil windowsUtil, RotatingLogWriter logger)
  {
    this.dialogId = dialogId;
    this.dialogType = dialogType;
    this.pipeName = pipeName;
    this.windowsUtil = windowsUtil;
    this.logger = logger;
    waiter = new TimedLatch();
    active = true;
  }

  /**
   * Only the first call sends the close message; every call returns true. It is synchronized with
   * sendMessage, so a close and a progress send never interleave.
   */
  public final synchronized boolean closeDialog()
  {
    if (active)
    {
      String message = "<Dialog><Close><id>" + dialogId + "</id></Close></Dialog>";
                       
      // Cleared before sending, so further sendProgress calls become no-ops.
      active = false;
      windowsUtil.sendPipe(pipeName, message);
      markClosed();
    }
    return true;
  }
  /**
   * Builds one of two XML forms. If message equals TypeInfo.defaultType, only the progress text is
   * sent in a Message element. Otherwise message is sent as the Action in a Path element, together
   * with the numeric progress and remaining count.
   */
  public final void sendProgress(String message, String progressText, int progressValue, long leftCount)
  {
    if (active)
    {
      String xml = "";
    
      if (message.equals(TypeInfo.defaultType))
      {
        xml = "<Dialog><Message>" +
                  "<Type>" + dialogType + "</Type>" +
                  "<id>" + dialogId + "</id>" +
                  "<ProgressMsg>" + progressText + "</ProgressMsg>" +
                "</Message></Dialog>";
      }
      else
      {
        xml = "<Dialog><Path>" +
                  "<Type>" + dialogType + "</Type>" +
                  "<id>" + dialogId + "</id>" +
                  "<Action>" + message + "</Action>" +
                  "<ProgressMsg>" + progressText + "</ProgressMsg>" +
                  "<Progress>" + Integer.toString(progressValue) + "</Progress>" +
                  "<Remain>" + Long.toString(leftCount) + "</Remain>" +
                "</Path></Dialog>";
      }
      sendMessage(xml);
    }
  }
  /**
   * Logs first, only when a logger was given, then writes to the pipe; the return value is always
   * true.
   */
  private final synchronized boolean sendMessage(String message)
  {
    if (logger != null)
    {
      logger.log(timestamp() + pipeName + " " + dialogType + " " + message);
    }

    windowsUtil.sendPipe(pipeName, message);

    return true;
  }
  public final void markClosed()
  {
    closed = true;
    waiter.release();
  }

  /**
   * Formats the current local time as "[YYYY/MM/DD HH:MM:SS] ", padding single-digit fields with a
   * zero. For example, month 3, day 5, 9:07:03 gives "03/05 09:07:03".
   */
  private final static String timestamp()
  {
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, hence the +1.
    int month = calendar.get(Calendar.MONTH) + 1;
    int date = calendar.get(Calendar.DATE);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);

    StringBuffer sb = new StringBuffer();
    sb.append("[")
      .append(Integer.toString(year))
      .append("/")
      .append(month < 10 ? "0": "")
      .append(Integer.toString(month))
      .append("/")
      .append(date < 10 ? "0": "")
      .append(Integer.toString(date))
      .append(" ")
      .append(hour < 10 ? "0": "")
      .append(Integer.toString(hour))
      .append(":")
      .append(minute < 10 ? "0": "")
      .append(Integer.toString(minute))
      .append(":")
      .append(second < 10 ? "0": "")
      .append(Integer.toString(second))
      .append("] ");

    return sb.toString();
  }
}
