/*
 * Routes command strings to two foreground services by building an Intent with the command as its
 * action and starting it through the Context saved by init, which must run before either send
 * method. Before starting anything, each path consults ServiceStateManager entries, and stop
 * commands are dropped when the target service has no running state. The call path also drops,
 * rewrites or blocks commands based on call state, visible screens and app state. Registration
 * commands pass through a static last-command value that ignores a repeated stop, and start
 * failures on both paths are logged, not thrown.
 */
package com.dortevo.xclsoftphone.util;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.xclsoftphone.service.ServiceState;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.dortevo.xclsoftphone.service.WebPhoneForegroundService;
import com.dortevo.xclsoftphone.service.WebPhoneRegistrationForegroundService;

public class WebPhoneServiceStub
{
  private final Context context;
  private static String mostRecentWPCommand = "";
  private static WebPhoneServiceStub sInstance;
  private static final String TAG = "WebPhoneServiceStub";

  private WebPhoneServiceStub(Context context)
  {
    this.context = context;
  }

  /**
   * Only the first Context is kept; later calls do nothing.
   */
  public static void init(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new WebPhoneServiceStub(context);
    }
  }

  public static void sendCommandToWebPhoneService(String command, long incomingCallId)
  {
    XLogger.d(TAG, "::sendCommandToWebPhoneService " + command +
        " callId: " + incomingCallId);

    ServiceState webPhone = ServiceStateManager.find("WebPhoneForegroundService");

    // Because && binds tighter than ||, this reads as: the command is ACTION_STOP_SERVICE and the
    // service either has no state entry or is not running.
    if (webPhone != null && !webPhone.isRunning() && command.equals("ACTION_STOP_SERVICE") ||
        webPhone == null && command.equals("ACTION_STOP_SERVICE"))
    {
      XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
          "WebPhoneForegroundService is not running anymore. No need to stop service!!!!");
      return;
    }

    //debugging
    Call ringingCall = CallManager.findRinging();
    Call currentCall = CallManager.findCall(incomingCallId);

    if (ringingCall != null)
    {
      XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
          "found ringing call: " + ringingCall.getCallId());
    }
    else
    {
      XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
          "did not found ringing call!");
    }

    if (currentCall != null)
    {
      XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
          "found call: " + currentCall.getCallId());
    }
    else
    {
      XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
          "did not found callId: " + incomingCallId + "!");
    }

    // An incoming-call command needs both some ringing call and a call with this id. If either
    // lookup fails, ringing for this id is stopped and no service is started, while other commands
    // continue.
    if (CallManager.findRinging() == null || CallManager.findCall(incomingCallId) == null)
    {
      if (command.equals("ACTION_INCOMING_CALL"))
      {
        XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
            "There is no incoming call, maybe action_incoming_call was late, and we get early end of call!");
        RingManager.stopRing(incomingCallId);

        return;
      }
    }

    ServiceState callFragment = ServiceStateManager.find("CallFragment");
    ServiceState mainFragment = ServiceStateManager.find("MainFragment");

    // When the call or main screen is up, an incoming call becomes ACTION_START_OR_RESUME_SERVICE
    // if CallManager reports a single active call, and ACTION_MULTIPLE_CALL otherwise.
    if ((callFragment != null && callFragment.isRunning()) ||
        (mainFragment != null && mainFragment.isRunning()))
    {
      if (command.equals("ACTION_INCOMING_CALL"))
      {
        if (CallManager.hasSingleActiveCall())
        {
          command = "ACTION_START_OR_RESUME_SERVICE";
        }
        else
        {
          command = "ACTION_MULTIPLE_CALL";
        }
      }
    }

    ServiceState appState = ServiceStateManager.find("ApplicationLifecycleObserver");
    // No state yet (the observer has not registered) counts as not running, as elsewhere.
    boolean isAppRunning = appState != null && appState.isRunning();
    XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService", "appState is running? " + isAppRunning);

    // When AppUtils.isDeviceAndroid14() is true and the app is not running, every command except
    // ACTION_STOP_SERVICE returns here without sending an Intent.
    if (AppUtils.isDeviceAndroid14() && !isAppRunning && !command.equals("ACTION_STOP_SERVICE"))
    {
      XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
          "Unable to start WebPhoneForeground service in Android 14 while in background. " +
              "cmd: " + command + " callId: " + incomingCallId);
      return;
    }

    XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneService",
        "WebPhoneForegroundService proceed action!!!!");

    Intent intent = new Intent(sInstance.context, WebPhoneForegroundService.class);
    intent.setAction(command);
    // The call id travels with every action, including stops.
    intent.putExtra("EXTRA_INCOMING_CALL_ID", incomingCallId);

    try
    {
      sInstance.context.startForegroundService(intent);
    }
    catch (Exception e)
    {
      XLogger.e("WebPhoneServiceStub::sendCommandToWebPhoneService",
          "error: " + e.getLocalizedMessage());

      // ForegroundServiceStartNotAllowedException exists only from API 31, so the instanceof test
      // sits behind the SDK check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        if (e instanceof ForegroundServiceStartNotAllowedException)
        {
          XLogger.e("WebPhoneServiceStub::sendCommandToWebPhoneService",
              "Android 12 and up cannot start foreground service in the background!");
        }
      }
    }
  }

  public static void sendCommandToWebPhoneRegistrationService(String command, String domain)
  {
    XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService", "command " + command);
    XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService", "mostRecentCommand " + mostRecentWPCommand);

    // On this path the lifecycle state is only logged; unlike the call path, it does not block a
    // start.
    ServiceState appLifeCycleObserver = ServiceStateManager.find("ApplicationLifecycleObserver");

    if (appLifeCycleObserver != null)
    {
      if (appLifeCycleObserver.isRunning())
      {
        XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService", "applicationState is running");
      }
      else
      {
        XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService", "applicationState is not running");
      }
    }

    // The empty value is seeded with the first command, so a first-ever ACTION_STOP_REGISTERED
    // also matches the check below and returns.
    if (mostRecentWPCommand.isEmpty())
    {
      mostRecentWPCommand = command;
    }

    if (mostRecentWPCommand.equals("ACTION_STOP_REGISTERED") && command.equals("ACTION_STOP_REGISTERED"))
    {
      XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService",
          "we are already in the process of closing webphone registration " +
              "ACTION_STOP_REGISTERED" + " return");
      return;
    }

    // The command is recorded before the running check, so a stop skipped below still counts as
    // most recent. A following stop is then ignored until another command arrives.
    mostRecentWPCommand = command;
    XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService", "new mostRecentCommand " + mostRecentWPCommand);

    ServiceState webPhoneRegistration = ServiceStateManager.find("WebPhoneRegistrationForegroundService");

    if (webPhoneRegistration != null && !webPhoneRegistration.isRunning() && command.equals("ACTION_STOP_REGISTERED") ||
        webPhoneRegistration == null && command.equals("ACTION_STOP_REGISTERED"))
    {
      XLogger.d("WebPhoneServiceStubsendCommandToWebPhoneRegistrationService",
          "WebPhoneRegistrationForegroundService is not running anymore. No need to stop service!!!!");
      return;
    }

    XLogger.d("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService",
        "WebPhoneRegistrationForegroundService proceed action!!!!");

    Intent intent = new Intent(sInstance.context, WebPhoneRegistrationForegroundService.class);
    intent.setAction(command);
    // The domain extra is added only when one is given, so the service may receive an Intent
    // without it.
    if (domain != null)
    {
      intent.putExtra("EXTRA_DOMAIN", domain);
    }

    try
    {
      sInstance.context.startForegroundService(intent);
    }
    catch (Exception e)
    {
      XLogger.e("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService",
          "error: " + e.getLocalizedMessage());

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        if (e instanceof ForegroundServiceStartNotAllowedException)
        {
          XLogger.e("WebPhoneServiceStub::sendCommandToWebPhoneRegistrationService",
              "Android 12 and up cannot start foreground service in the background!");
        }
      }
    }
  }
}
