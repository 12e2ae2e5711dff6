/*
 * Turns a directory reply into a list of VCPContact entries. Parsing runs only when the base class
 * reports success and JSON is present. Each element of items must itself be an array of exactly
 * six values, which are read by position. The list is created before any check, so getContacts
 * returns an empty list rather than null when nothing qualifies.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class VCPAddressBookResponse extends VCPResponse {
    private static final String TAG = "VCPAddressBookResponse";
    private final List<VCPContact> contacts;

    public VCPAddressBookResponse(int responseCode, String responseText)
    {
        super(responseCode, responseText);
        // Logs the whole raw reply text, including every contact it contains.
        XLogger.d(TAG + "::VCPAddressBookResponse", "responseText: " + responseText);
        contacts = new ArrayList<>();
        if(isSuccessful()) {
            if (json != null)
            {
                final JSONArray items = json.optJSONArray("items");
                if (items != null)
                {
                    for(int i = 0; i < items.length(); i++)
                    {
                        // Rows that are not arrays, or are not exactly six long, are skipped, and
                        // position 3 is never read. For example, ["Desk
                        // ","100","12","x","Ann","Lee"] gives description "Desk", phone "100",
                        // speed code "12", first name "Ann" and last name "Lee".
                        final JSONArray itemArray = items.optJSONArray(i);

                        if(itemArray != null && itemArray.length() == 6) {
                            final String description = itemArray.optString(0);
                            final String phone = itemArray.optString(1);
                            final String speedCode = itemArray.optString(2);
                            final String firstName = itemArray.optString(4);
                            final String lastName = itemArray.optString(5);

                            contacts.add(new VCPContact(description, phone, speedCode, firstName, lastName));
                        }
                    }
                }
            }
        }
    }

    public List<VCPContact> getContacts()
    {
        return contacts;
    }

    public static class VCPContact
    {
        private final String description;
        private final String phone;
        private final String speedDialCode;
        private final String lastName;
        private final String firstName;

        public VCPContact(String description, String phone, String speedDialCode, String firstName, String lastName)
        {
            // Only the description is trimmed; the other fields are kept as given.
            this.description = description.trim();
            this.phone = phone;
            this.speedDialCode = speedDialCode;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String getDescription() {
            return description;
        }

        public String getSpeedDialCode()
        {
            return speedDialCode;
        }

        public String getPhone(){
            return phone;
        }

        /**
         * A contact counts as speed-dial whenever its code string is non-empty.
         */
        public boolean isSpeedDialContact() {
            return !speedDialCode.isEmpty();
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        @Override
        public String toString() {
            // First and last names are left out of this text.
            return "VCPContact: " + getDescription() + " " + getPhone() + " " + getSpeedDialCode();
        }
    }
}
