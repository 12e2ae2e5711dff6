/*
 * On a successful parsed response, reads a username, a password and a comma-separated TURN server
 * list. It then stamps a local expiry 12 hours after parsing. isExpired is true when no expiry was
 * ever stamped or when that moment has passed.
 */
package com.dortevo;

import java.util.Calendar;
import java.util.Date;

public class WebPhoneCredentialsResponse extends VCPResponse {

    private static final String TAG = WebPhoneCredentialsResponse.class.getSimpleName();
    public String username;
    public String password;
    public String[] turnServers;
    private Date expiration;

    public WebPhoneCredentialsResponse(int responseCode, String jsonResponse) {
        super(responseCode, jsonResponse);

        if (isSuccessful() && json != null) {
            username = json.optString("username");
            password = json.optString("password");
            // trim strips only the outer spaces, so "a, b" splits to ["a", " b"]; an absent key
            // gives "" and a one-element array [""].
            turnServers = json.optString("turnServers").trim().split(",");
            setExpiration();
        }
    }

    private void setExpiration() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Adding to HOUR_OF_DAY moves the time forward 12 hours and rolls into the next day when
        // needed.
        calendar.add(Calendar.HOUR_OF_DAY, 12);
        expiration = calendar.getTime();
    }

    public boolean isExpired() {
        // The expiry is null whenever the constructor skipped parsing, so an unsuccessful response
        // always counts as expired.
        if (expiration == null) {
            return true;
        }

        return new Date().after(expiration);
    }
}
