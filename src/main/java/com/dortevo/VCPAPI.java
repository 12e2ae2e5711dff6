/*
 * Sends POST requests to one HTTPS endpoint built from a configured domain and hands each result
 * back through a callback, usually on a new worker thread. The public entry points (postRequest,
 * postOAuthRequest, OAuthRefresh, LogReport) build parameter maps and route them through
 * postJsonRequest or postAudioFileRequest into the private postRequest, which opens the
 * connection, writes the body and lets a PostProcess read the response. The endpoint and user
 * agent live in static fields set through setup, so getInstance returns null until setup has run.
 * postOAuthRequest attaches the stored access token and, on a 401, refreshes the token with
 * OAuthRefresh and retries the request once.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.XLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class VCPAPI {
  private static final String TAG = "VCPAPI";
  /**
   * Static and shared by every instance, so a later setup or setDomain call redirects requests
   * made through any instance.
   */
  private static String urlString;
  /**
   * JSON and DEFAULT take the same form-post path in postRequest; any other value, including null,
   * takes the file-download path.
   */
  public enum RequestType {
    DEFAULT,
    JSON,
    FILE,
  }
  public interface PostRequestCallback {
    void completed(int responseCode, String text);
  }
  public interface OAuthRefreshCompleteCallBack {
    void completed(LoginResponse loginResponse);
  }
  /**
   * count is the number of messages sent in the report, as read when LogReport was called.
   */
  public interface LogReportResponseCallback {
    void completed(int responseCode, String text, int count);
  }
  private static VCPAPI OUR_INSTANCE;
  /**
   * Sent as User-Agent on every connection; headers passed by a caller are applied after it and
   * may replace it.
   */
  private static String userAgent;
  private static final String VCP_OPTION_OAUTH_TOKEN = "OAuthToken";
  private static final String VCP_OPTION_APP_CONFIG_DATA = "appConfigData";
  private static final String VCP_OPTION_CSP_REPORT = "CSPREPORT";

  protected static final int VCP_LOGIN_SECURITY_CODE_REQUIRED = -12;
  protected static final int VCP_LOGIN_LOGIN_REQUIRED = -15;
  protected static final int VCP_LOGIN_INVALID_SECURITY_CODE = -16;
  protected static final int VCP_LOGIN_TWO_FACTOR = -20;
  protected static final int VCP_LOGIN_LOGIN_EXPIRED = -21;
  protected static final int VCP_LOGIN_TWO_FACTOR_REQUIRED = -22;
  protected static final int VCP_LOGIN_INVALID_TWO_FACTOR_CODE = -23;
  protected static final int VCP_LOGIN_UNKNOWN_HOST = -14;

  protected static final int HTTP_SUCCESS = 200;
  protected static final int HTTP_PAGE_NOT_FOUND = 404;
  protected static final int HTTP_FORBIDDEN = 403;
  protected static final int HTTP_UNAUTHORIZED = 401;
  protected static final int HTTP_PAGE_NOT_AVAILABLE = 503;


  /**
   * A PostProcess reads inputStream into responseText; it calls callback only to report a failure
   * itself, and doing so makes postRequest skip its own final report.
   */
  @FunctionalInterface
  interface PostProcess {
    void processResult(HttpURLConnection urlConnection, InputStream inputStream, StringBuilder responseText, String content, PostRequestCallback callback);
  }

  private VCPAPI(String ourDomain, String agent)
  {
    XLogger.d(TAG + "::VCPAPI", "created " + ourDomain + " " + agent);
    // The instance is published here as well as in setup, so getInstance returns it as soon as the
    // constructor has run.
    OUR_INSTANCE = this;
    setDomain(ourDomain);
    userAgent = agent;
  }

  /**
   * Calling setup again replaces the instance and both static fields.
   */
  public static void setup(String ourDomain, String agent) {
    XLogger.d(TAG + "::setup", "domain: " + ourDomain + " user-agent: " + agent);
    OUR_INSTANCE = new VCPAPI(ourDomain, agent);
  }

  public void setDomain(String ourDomain) {
    urlString = "https://" + ourDomain  + "/App";
    if (ourDomain.equals("test-server.example")) {
    }
    XLogger.d(TAG + "::setDomain", "urlString: " +urlString);
  }

  public static VCPAPI getInstance() {
    return OUR_INSTANCE;
  }

  /**
   * Exchanges the stored refresh token for a new one; the result is wrapped in a LoginResponse,
   * and postOAuthRequest checks its responseCode and isTokenRefreshFailed.
   */
  @SuppressWarnings("SpellCheckingInspection")
  public void OAuthRefresh(final OAuthRefreshCompleteCallBack refreshResponseCB){
    XLogger.d(TAG + "::OAuthRefresh", "");

    HashMap<String, String> params = new HashMap<>();
    params.put("OPTION", VCP_OPTION_OAUTH_TOKEN);
    params.put("grant_type", "refresh_token");
    params.put("client_id", "YOUR_CLIENT_ID");
    params.put("client_secret", "YOUR_CLIENT_SECRET");
    params.put("refresh_token", SharedPreferenceHelper.getStringValue("VCPRefreshToken"));
    params.put("scope", "softphone");
    // The map is empty, so the refresh request carries no Authorization header.
    HashMap<String, String> headers = new HashMap<>();
    postRequest(params, new PostRequestCallback() {
      public void completed(int responseCode, String response) {
        // The text carries the new tokens, so only the code is logged.
        XLogger.d(TAG + "::OAuthRefresh::completed", "responseCode: " + responseCode);
        refreshResponseCB.completed(new LoginResponse(responseCode, response));
      }
    }, headers, RequestType.JSON, "");
  }

  /**
   * Query parameters name the option (and inb when positive), while the joined messages form the
   * raw request body; no Authorization header is sent.
   */
  public void LogReport(long inb, LinkedList<String> messages, LogReportResponseCallback responseCallback) {
    HashMap<String, String> params = new HashMap<>();
    params.put("OPTION", VCP_OPTION_CSP_REPORT);
    if (inb > 0) {
      params.put("inb", Long.toString(inb));
    }
    StringBuilder messageBuilder = new StringBuilder(1024);
    Iterator<String> iterator;
    // The separator is appended after every message, so ["a", "b"] becomes "a\nb\n" and an empty
    // list sends an empty body.
    for(iterator = messages.iterator(); iterator.hasNext(); messageBuilder.append('\n')) {
      String message = iterator.next();
      messageBuilder.append(message);
    }
    int count = messages.size();
    PostRequestCallback callback = (responseCode, response) -> {
      responseCallback.completed(responseCode, response, count);
    };
    // A non-null query map makes postRequest put params in the URL and label the body as text
    // rather than form data.
    postRequest(messageBuilder.toString(), callback, params, null, null, jsonPostProcess);
  }

  /**
   * Builds key=value pairs joined by '&', both sides URL-encoded as UTF-8; HashMap iteration gives
   * no fixed order, so {OPTION=X, inb=5} may come out as "OPTION=X&inb=5" or "inb=5&OPTION=X".
   */
  private String getParameters(HashMap<String, String> params) throws UnsupportedEncodingException {
    StringBuilder builder = new StringBuilder(100);
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (builder.length() != 0) {
        builder.append('&');
      }
      builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
      builder.append('=');
      // String.valueOf turns a null value into the text "null" before encoding.
      builder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
    }
    return builder.toString();
  }

  @SuppressWarnings("SpellCheckingInspection")
  private HashMap<String, String> addOAuth(){
    HashMap<String, String> headers = new HashMap<>();
    String token = SharedPreferenceHelper.getStringValue("VCPAccessToken");
    String tokenType = SharedPreferenceHelper.getStringValue("VCPTokenType");
    XLogger.i(TAG + "::addOAuth", "Authorization " + tokenType);
    headers.put("Authorization", tokenType + " " + token);
    return headers;
  }
  /**
   * synchronized covers only the dispatch: the network work and the callbacks run later on worker
   * threads, outside this lock.
   */
  public synchronized void postOAuthRequest(final HashMap<String, String> params, final PostRequestCallback postCallback, final RequestType requestType, final String fileName) {
    String accessToken = SharedPreferenceHelper.getStringValue("VCPAccessToken");
    // With no stored token, nothing is sent; the caller gets 401 with empty text synchronously, on
    // its own thread.
    if (accessToken == null || accessToken.isEmpty()) {
      XLogger.i(TAG + "::postOAuthRequest", "VCPAccessToken is blank... "+HTTP_UNAUTHORIZED);
      SettingsPreference.clearDeviceLineAccount();
      postCallback.completed(HTTP_UNAUTHORIZED, "");
    } else {
      postRequest(params, new PostRequestCallback() {
        public void completed(int responseCode, String response) {
          XLogger.i(TAG + "::postOAuthRequest::completed", responseCode + " "  + response);
          LoginResponse result = new LoginResponse(responseCode, response);
          XLogger.i(TAG + "::postOAuthRequest::completed", "try printing result: " + result.isSuccessful());
          if (result.getMessage() != null) {
            XLogger.i(TAG + "::postOAuthRequest::completed", "try printing message:" + result.getMessage());
          }
          // Only a real HTTP 401 triggers a refresh; transport failures reported as 999 pass
          // straight through in the last branch.
          if (responseCode == HTTP_UNAUTHORIZED) {
            XLogger.i(TAG + "::postOAuthRequest::completed","try printing "+HTTP_UNAUTHORIZED+" result: " + result.isSuccessful());
            OAuthRefresh(new OAuthRefreshCompleteCallBack() {
              public void completed(final LoginResponse resp) {
                XLogger.d(TAG + "postOAuthRequest::completed", "try print result oauthrefresh: " + resp.isSuccessful());
                if (resp.getMessage() != null) {
                  XLogger.i(TAG + "::postOAuthRequest::completed", "try printing oauthrefresh message:" + resp.getMessage());
                }
                // The retry goes through postRequest, not postOAuthRequest, so a second 401 is
                // handed to the caller without another refresh.
                if (resp.responseCode == HTTP_SUCCESS) {
                  XLogger.d(TAG + "postOAuthRequest::completed", "refresh token success. retry original request.");

                  postRequest(params, new PostRequestCallback() {
                    public void completed(int responseCode, String response) {
                      postCallback.completed(responseCode, response);
                    }
                  }, addOAuth(), requestType, fileName);

                } else if(resp.isTokenRefreshFailed()) {
                  XLogger.d(TAG + "postOAuthRequest::completed", "failed to refresh token, send the error_description message" + resp.isSuccessful());
                  // The stored token is blanked, so later postOAuthRequest calls return 401 at
                  // once until a new token is stored.
                  SharedPreferenceHelper.setStringValue("VCPAccessToken", "");
                  SettingsPreference.clearDeviceLineAccount();

                  // The caller gets the refresh call's code and text rather than the original 401.
                  postCallback.completed(resp.responseCode, resp.responseText);
                } else {
                  XLogger.d(TAG + "postOAuthRequest::completed", "try print result "+HTTP_UNAUTHORIZED+" oAuthRefresh: " + resp.isSuccessful());
                  SharedPreferenceHelper.setStringValue("VCPAccessToken", "");
                  SettingsPreference.clearDeviceLineAccount();

                  // responseCode and response here are the original request's 401 and its text,
                  // captured from the enclosing callback.
                  postCallback.completed(responseCode, response);
                }
              }
            });
          } else {
            postCallback.completed(responseCode, response);
          }
        }
      }, addOAuth(), requestType, fileName);
    }
  }


  /**
   * Both branches encode params into a form body; UnsupportedEncodingException from that encoding
   * is reported synchronously as 500 on the caller's thread.
   */
  public void postRequest(HashMap<String, String> params, final PostRequestCallback callback, HashMap<String, String> headers, RequestType requestType, final String  fileName) {
    if(requestType == RequestType.JSON || requestType == RequestType.DEFAULT) {
      postJsonRequest(params, callback, null, headers);
    } else {
      postAudioFileRequest(params, callback, null, headers, fileName);
    }
  }

  private void postAudioFileRequest(HashMap<String, String> params, final PostRequestCallback callback, HashMap<String, String> cookieMap, HashMap<String, String> headers, final String fileName) {
    try {
      // On a 2xx response the body goes to the file and nothing is appended to responseText, so
      // the caller later receives the code with empty text; otherwise it receives the code with the
      // error text, once. A file that can't be written or read is reported once as 999.
      postRequest(getParameters(params), callback, null, headers, "audio/*", (urlConnection, inputStream, responseText, content, reportCallback) -> {
        try {
          File filesDirectory = AppUtils.getFilesDirectory();
          if (isResponseCodeSuccess(urlConnection.getResponseCode())) {
            File file = new File(filesDirectory, fileName);
            // FileOutputStream truncates an existing file, so a second download with the same name
            // replaces the old content.
            if (!file.exists()) {
              file.createNewFile();
              XLogger.d(TAG + "::postFileRequest", "original file did not exist.. create!");
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
              XLogger.d(TAG + "::postFileRequest", "original we created file finish here.");
              byte[] buffer = new byte[1024];
              int read;
              XLogger.d(TAG + "::postFileRequest",  "original try read buffer start");
              while ((read = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, read);
              }
            }
            inputStream.close();
            // we are done
            if (file.exists()) {
              XLogger.d(TAG + "::postFileRequest", "postFileRequest file path: " + file.getPath());
            } else {
              XLogger.d(TAG + "::postFileRequest", "original file did not exist!");
            }
          } else {
            responseText.append("Something went wrong!");
          }
        } catch (FileNotFoundException e) {
          // FileNotFoundException is a subclass of IOException, so this catch must stay first;
          // unlike the IOException branch it does not notify LoginStateManager.
          XLogger.d(TAG + "::postFileRequest", "fileNotFound: " + e.getMessage());
          // The file could not be written, so the download is reported as failed.
          reportCallback.completed(999, "{\"status\":-1,\"MESSAGES\":[[\"Error\",\"" + (e.getLocalizedMessage()!=null?e.getLocalizedMessage():"").replaceAll("\"", "\\\\\"") + "\",null]],\"RESULT\":404}");
        } catch (IOException e) {
          XLogger.d(TAG + "::postFileRequest", "error: " + e.getMessage());
          String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IOException";
          XLogger.e(TAG + "::postFileRequest", "FAILED2 " + message, e);
          XLogger.e(TAG + "::postFileRequest", "FAILED2", e);
          String error_json = "{\"status\":-1,\"MESSAGES\":[[\"Error\",\"" + (e.getLocalizedMessage()!=null?e.getLocalizedMessage():"").replaceAll("\"", "\\\\\"") + "\",null]],\"RESULT\":404}";
          // Reporting through reportCallback marks the request as reported, so postRequest skips
          // its own final report with the HTTP code.
          reportCallback.completed(999, error_json);
          LoginStateManager.getInstance().onLoginFailed(message);
        }
      });

    } catch (UnsupportedEncodingException e) {
      XLogger.e(TAG + "::postRequest", "FAILED", e);
      // The network request is never started in this case.
      callback.completed(500, "UnsupportedEncodingException");
    }
  }

  /**
   * Encodes params as the form body and reads the response with jsonPostProcess.
   */
  private void postJsonRequest(HashMap<String, String> params, final PostRequestCallback callback, HashMap<String, String> cookieMap, HashMap<String, String> headers) {
    try {
      postRequest(getParameters(params), callback, null, headers, "application/json", jsonPostProcess);

    } catch (UnsupportedEncodingException e) {
      XLogger.e(TAG + "::postJsonRequest", "FAILED", e);
      callback.completed(500, "UnsupportedEncodingException");
    }

  }


  /**
   * A field rather than a method so the same PostProcess instance can be passed to postRequest by
   * postJsonRequest and LogReport.
   */
  private final PostProcess jsonPostProcess = (urlConnection, inputStream, responseText, content, callback) -> {
    try {
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
      String line = null;

      if (urlConnection != null) {
        XLogger.d(TAG + "::jsonPostProcess", "urlConnection responseCode: " + urlConnection.getResponseCode());
      }
                // readLine drops line terminators, so a body "a\nb" arrives in responseText as
                // "ab".
                while ((line = bufferedReader.readLine()) != null) {
                  responseText.append(line);
      }
      // Answers to requests carrying credentials or tokens carry tokens too, so they are not logged.
      if (!content.contains("password=") && !content.contains("refresh_token=")) {
        XLogger.d(TAG + "::jsonPostProcess", "responseText: " + responseText);
      }
      if (content.contains("OPTION=")) {
        if (!content.contains("d:")) {
        }
      }
    } catch (IOException e) {
      // An IOException while reading is reported as 999 through callback, which stops postRequest
      // from reporting the HTTP code as well.
      XLogger.d(TAG + "::jsonPostProcess", "error: " + e.getMessage());
      String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IOException";
      XLogger.e(TAG + "::jsonPostProcess", "FAILED2 " + message, e);
      XLogger.e(TAG + "::jsonPostProcess", "FAILED2", e);
      // Quotes in the message are backslash-escaped, so a message bad "x" becomes "bad \"x\""
      // inside the JSON.
      String error_json = "{\"status\":-1,\"MESSAGES\":[[\"Error\",\"" + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "").replaceAll("\"", "\\\\\"") + "\",null]],\"RESULT\":404}";
      callback.completed(999, error_json);
      LoginStateManager.getInstance().onLoginFailed(message);
    }
  };

  /**
   * Runs each request on its own new thread; the result is reported to postCallback from that
   * thread. When queryString is non-null, content is sent as raw text and the parameters go in the
   * URL.
   */
  private void postRequest(final String content, final PostRequestCallback postCallback, HashMap<String, String> queryString, HashMap<String, String> headerStrings, final String accepts, final PostProcess postProcess) {
    new Thread() {
      public void run() {
        StringBuilder sb = new StringBuilder(500);
        HttpURLConnection urlConnection = null;
        // Set when postProcess has already reported, so the request completes once.
        final boolean[] reported = {false};
        try {
          // Encoding the query can throw UnsupportedEncodingException, which is an IOException and
          // lands in the outer IOException catch.
          URL url = queryString == null ? new URL(urlString) : new URL(urlString + "?" + getParameters(queryString));
        urlConnection = (HttpURLConnection) url.openConnection();
          // Caller headers are applied after User-Agent and before Accept and Content-Type, so
          // they can replace the first but not the last two.
          urlConnection.setRequestProperty("User-Agent", userAgent);
          if ( headerStrings != null ) {
            for (Map.Entry<String, String> headerValue : headerStrings.entrySet()) {
              urlConnection.setRequestProperty(headerValue.getKey(), headerValue.getValue());
            }
          }

          // This try begins only once the connection object exists, so the finally never calls
          // disconnect on null; a failure in openConnection goes straight to the outer catch.
          try {
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // Falls back to JSON when no type is given, as LogReport does.
            if(accepts != null && !accepts.isEmpty()) {
              urlConnection.setRequestProperty("Accept", accepts);
            } else {
              urlConnection.setRequestProperty("Accept", "application/json");
            }
            // The 15 000 ms limit covers connecting only.
            urlConnection.setConnectTimeout(15000);
            // Form encoding applies when the parameters are in the body; with a query string the
            // body holds free text, as in LogReport.
            if (queryString == null) {
              urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            } else {
              urlConnection.setRequestProperty("Content-Type", "application/text; charset=utf-8");
            }

            byte[] postData = content.getBytes("UTF-8");
            // Failures while writing the body go to the outer IOException catch after the finally
            // has disconnected.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(postData);
            wr.flush();
            XLogger.d(TAG + "::postRequest", "try reading url input stream");
            // A 2xx code reads the normal stream and anything else the error stream, so
            // postProcess sees the error text for failed requests.
            try (InputStream inputStream = new BufferedInputStream(isResponseCodeSuccess(urlConnection.getResponseCode()) ? urlConnection.getInputStream() : urlConnection.getErrorStream())) {
              XLogger.d(TAG + "::postRequest", "trying to read line");
              // With a null postProcess, nothing is read and the final report sends the code with
              // empty text.
              if (postProcess != null) {
                postProcess.processResult(urlConnection, inputStream, sb, content, (responseCode, text) -> {
                  reported[0] = true;
                  postCallback.completed(responseCode, text);
                });
              }
            } catch (FileNotFoundException e) {
              // Only logged: execution continues to the final report with the response code and
              // whatever sb holds.
              XLogger.d(TAG + "::postRequest", "No content?");
            } catch (Exception e) {
              // Catches everything else in this block, including an IOException from
              // getResponseCode, and reports 999 in the same JSON shape as the other failure
              // paths.
              XLogger.e(TAG + "::postRequest", "FAILED4", e);
              String error_json = "{\"status\":-1,\"MESSAGES\":[[\"Error\",\"" + (e.getLocalizedMessage()!=null?e.getLocalizedMessage():"").replaceAll("\"", "\\\\\"") + "\",null]],\"RESULT\":404}";
              postCallback.completed(999, error_json);
              LoginStateManager.getInstance().onLoginFailed(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IOException");
              // The finally below disconnects before this return takes effect.
              return;
            }
          } finally {
            XLogger.d(TAG + "::postRequest","closing urlConnection");
            // Runs on every exit from the inner block, so the connection is released on success
            // and on failure.
            urlConnection.disconnect();
          }
        } catch (MalformedURLException e) {
          // MalformedURLException is a subclass of IOException, so it must be caught before the
          // general IOException branch.
          String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "";
          XLogger.e(TAG + "::postRequest", "FAILED1 " + message, e);
          XLogger.e(TAG + "::postRequest", "FAILED1", e);
          String error_json = "{\"status\":-1,\"MESSAGES\":[[\"Error\",\"" + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "").replaceAll("\"", "\\\\\"") + "\",null]],\"RESULT\":404}";
          postCallback.completed(999, error_json);
          LoginStateManager.getInstance().onLoginFailed(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "MalformedURLException");
          return;
        } catch (IOException e) {
          String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IOException";
          XLogger.e(TAG + "::postRequest", "FAILED2 " + message, e);
          XLogger.e(TAG + "::postRequest", "FAILED2", e);
          String error_json = "{\"status\":-1,\"MESSAGES\":[[\"Error\",\"" + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "").replaceAll("\"", "\\\\\"") + "\",null]],\"RESULT\":404}";
          // Each 999 reported by this method's own catch blocks is also passed on to
          // LoginStateManager.onLoginFailed, whatever the request was for.
          postCallback.completed(999, error_json);
          LoginStateManager.getInstance().onLoginFailed(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IOException");
          return;
        }
        // Runs after the connection block unless a failure was already reported there, and reports
        // the response code together with whatever postProcess appended to sb.
        if (reported[0]) {
          // postProcess has already reported a failure, so sending the HTTP code now would notify
          // the caller twice.
          return;
        }
        try {
          // Never log request bodies carrying credentials or tokens
          if (content.contains("OPTION=")) {
            // A body is logged only when it names an option and holds none of the three markers.
            if (!content.contains("d:") && !content.contains("password=") && !content.contains("refresh_token=")) {
              XLogger.d(TAG + "::postRequest", "CONTENT: " + content);
            }
          }
          // The code is read again after disconnect; a 2xx success reaches the caller as the code
          // plus the accumulated text, for example 200 with the JSON body.
          int responseCode = urlConnection.getResponseCode();
          postCallback.completed(responseCode, sb.toString());
        } catch (IOException e) {
          // If the code cannot be read here, the caller gets 999 instead of any text already read.
          XLogger.e(TAG + "::postRequest", "FAILED3", e);
          String error_json = "{\"status\":-1,\"MESSAGES\":[[\"Error\",\"" + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "").replaceAll("\"", "\\\\\"") + "\",null]],\"RESULT\":404}";
          postCallback.completed(999, error_json);
          LoginStateManager.getInstance().onLoginFailed(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "IOException");
        }
      }
    }.start();
  }

  /**
   * Treats the whole 2xx range as success, so 204 passes while 199 and 300 fail.
   */
  public static boolean isResponseCodeSuccess(int  responseCode)  {
    return (HTTP_SUCCESS <= responseCode && 299 >= responseCode);
  }

}
