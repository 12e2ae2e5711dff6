/*
 * Turns an HTTP status code and a JSON body into fields that callers and subclasses query. The
 * constructor parses a non-empty body. It reads "status" and "RESULT" and converts each entry of
 * "MESSAGES" into a typed VCPMessage through addMessage. An empty or malformed body sets the
 * failure values instead: status -1 and result VCPAPI.HTTP_PAGE_NOT_AVAILABLE. Subclasses call
 * this constructor first and then read the protected json field, where null means there is nothing
 * to parse. The boolean predicates combine responseCode, status and result in different ways, so
 * two of them can disagree on the same response.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.util.Utils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCPResponse {

    private static final String TAG = VCPResponse.class.getSimpleName();

    /**
     * Stays null when the body is empty or not valid JSON, because the assignment never completes;
     * subclasses test this before reading keys.
     */
    protected JSONObject json;
    /**
     * Set by optInt, so a missing key gives 0 rather than an error; a body without "status" and
     * "RESULT" therefore reads as status 0, result 0.
     */
    protected int status;
    protected int result;
    protected String message;
    protected String messageType;
    protected String messageField;
    /**
     * Filled in server order by addMessage; getMessage reads element 0 of this list, not the
     * message field.
     */
    protected List<VCPMessage> messages = new ArrayList<>();
    protected int responseCode;
    protected String responseText;

    public VCPResponse(int responseCode, String responseText) {
        try {
            // The body may carry credentials, so only the code is logged
            XLogger.d(TAG + "::" + "VCPResponse", String.valueOf(responseCode));
            this.responseCode = responseCode;
            this.message = "";
            this.responseText = responseText;
            if (!responseText.isEmpty()) {
                json = new JSONObject(responseText);
                status = json.optInt("status");
                result = json.optInt("RESULT");
                JSONArray messages = json.optJSONArray("MESSAGES");
                if (messages != null) {
                    XLogger.d(TAG + "::" + "VCPResponse", "messages " + messages.length());
                    for (int i = 0; i < messages.length(); i++) {
                        // Each entry must itself be an array of at least two elements: element 0
                        // is the type and element 1 is the text. Anything shorter, or any entry
                        // that is not an array, is skipped silently.
                        JSONArray message = messages.optJSONArray(i);
                        if (message != null && message.length() >= 2) {
                            // The text comes first and the type second, which is the reverse of
                            // their positions in the JSON entry.
                            addMessage(message.optString(1), message.optString(0));
                        }
                    }
                }
            } else {
                XLogger.d(TAG + "::" + "VCPResponse", "Empty Data");
                // The empty-body case gets the same failure values as a parse error, so callers
                // see one failure shape for both.
                status = -1;
                result = VCPAPI.HTTP_PAGE_NOT_AVAILABLE;
                this.responseText = "";
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so json is still null when this
            // block runs.
            XLogger.d(TAG + "::" + "VCPResponse", "FAILED", e);
            status = -1;
            result = VCPAPI.HTTP_PAGE_NOT_AVAILABLE;
            this.responseText = "";
        }
    }

    /**
     * Compares the type without regard to case, so "Error" and "ERROR" both become ERROR. A null
     * or unknown type falls to OTHER, and a null text becomes "", so every call adds exactly one
     * entry.
     */
    private void addMessage(String message, String messageType) {
        XLogger.d(TAG + "::" + "addMessage", "message: " + message +
                " messageType: " + messageType);
        if (message == null) {
            message = "";
        }
        if (messageType == null) {
            messageType = "";
        }
        switch (messageType.toLowerCase()) {
            case "success":
                messages.add(new VCPMessage(message, VCPMessage.MessageType.SUCCESS));
                break;
            case "error":
                messages.add(new VCPMessage(message, VCPMessage.MessageType.ERROR));
                break;
            case "warning":
                messages.add(new VCPMessage(message, VCPMessage.MessageType.WARNING));
                break;
            default:
                messages.add(new VCPMessage(message, VCPMessage.MessageType.OTHER));
                break;
        }
    }

    /**
     * Any one of three tests is enough. Example: code 500 with status 1 passes. Code 200 with
     * status 0 and result 404 fails, because the first test needs result 0 and the third excludes
     * 404. Code 200 with no keys at all passes through the first test.
     */
    public boolean isSuccessful() {
        XLogger.d(TAG + "::" + "isSuccessful", "status " + status +
                " result " + result +
                " responseCode " + responseCode);
        return (status == 0 && result == 0) || status == 1 ||
                (responseCode >= 200 && responseCode <= 299 && result != 404);
    }

    /**
     * Looks only at result, so a body that omits "RESULT" also counts as logged in.
     */
    public boolean isLoggedIn() {
        return result == 0;
    }

    /**
     * Returns "" when the list is empty.
     */
    public String getMessage() {
        if (!messages.isEmpty()) {
            return messages.get(0).getMessage();
        }
        return "";
    }

    /**
     * Returns the internal list itself, so changes a caller makes show up in later calls.
     */
    public List<VCPMessage> getMessages() {
        return this.messages;
    }

    /**
     * Builds a new list on each call and keeps the server order.
     */
    public List<VCPMessage> getErrorMessages() {
        return this.messages.stream().filter(m -> m.getMessageType() == VCPMessage.MessageType.ERROR)
                .collect(Collectors.toList());
    }

    public List<VCPMessage> getWarningMessages() {
        return this.messages.stream().filter(m -> m.getMessageType() == VCPMessage.MessageType.WARNING)
                .collect(Collectors.toList());
    }

    public List<VCPMessage> getWarningErrorMessages() {
        return this.messages.stream().filter(m -> m.getMessageType() == VCPMessage.MessageType.WARNING ||
                        m.getMessageType() == VCPMessage.MessageType.ERROR)
                .collect(Collectors.toList());
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Inclusive range: 500 and 599 both count.
     */
    public boolean isServerDown() {
        return responseCode >= 500 && responseCode <= 599;
    }

    /**
     * Both the HTTP code and the body's result must equal VCPAPI.HTTP_UNAUTHORIZED.
     */
    public boolean isUnAuthorized() {
        return responseCode == VCPAPI.HTTP_UNAUTHORIZED && (result == VCPAPI.HTTP_UNAUTHORIZED);
    }

    public boolean isTokenInvalid() {
        XLogger.d(TAG + "::" + "isTokenInvalid", "status " + status +
                " result " + result +
                " responseCode " + responseCode);
        // This also holds when a 401 comes with an empty or unparseable body, because the
        // constructor then sets result to HTTP_PAGE_NOT_AVAILABLE.
        return responseCode == VCPAPI.HTTP_UNAUTHORIZED && result == VCPAPI.HTTP_PAGE_NOT_AVAILABLE;
    }

    //Message data class that will also format message HTML
    public static class VCPMessage {

        private final String mMessage;
        private final MessageType mMessageType;

        public VCPMessage(String message, MessageType messageType) {
            this.mMessage = message;
            this.mMessageType = messageType;
        }

        public String getMessage() {
            return mMessage;
        }

        public MessageType getMessageType() {
            return mMessageType;
        }

        /**
         * getMessage returns the raw text; this runs it through Utils.filterHtml again on each
         * call.
         */
        public String getFormattedMessage() {
            return Utils.filterHtml(mMessage);
        }

        public enum MessageType {
            SUCCESS, WARNING, ERROR, OTHER
        }
    }
}
