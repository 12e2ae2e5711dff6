/*
 * Keeps the contact list for the contacts screen, merging contacts from the local repository with
 * entries from the server directory. loadContacts reads and sorts the local contacts into
 * mAllContacts, then starts a directory request. onSuccess merges the server entries into that
 * list by name, sorts it again and posts a copy through the LiveData that getContacts creates.
 * getViewData and getFilteredViewData turn the posted list into adapter rows, either with letter
 * headers or as a plain filtered list. The mIsAlreadyRequesting flag keeps a second load from
 * starting while a request is open.
 */
package com.dortevo.xclsoftphone.presentation.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dortevo.LoginStateManager;
import com.dortevo.VCPAPI;
import com.dortevo.VCPAddressBookResponse;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.Contact;
import com.dortevo.xclsoftphone.data.ContactView;
import com.dortevo.xclsoftphone.data.ContactsRepository;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.presentation.ui.adapter.ContactListViewAdapter;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class ContactViewModel extends AndroidViewModel implements VCPApiClientCallback.VCPDirectoryResponseCallback {

    private static final String TAG = "ContactViewModel";
    private ContactsRepository mRepository;
    private VCPAPI mVCPApi;
    private MutableLiveData<List<Contact>> mContacts;
    /**
     * Working list rebuilt by loadContacts and extended by onSuccess; observers only ever receive
     * copies of it.
     */
    private List<Contact> mAllContacts;
    /**
     * Single listener told after a successful directory merge; registerCallback replaces any
     * earlier one.
     */
    private ContactResultCallback mCallback;
    /**
     * Set while a directory request is outstanding; cleared by onSuccess and by
     * onUnauthorizedAccess.
     */
    private boolean mIsAlreadyRequesting = false;

    public ContactViewModel(Application application) {
        super(application);
        mRepository = new ContactsRepository(application);
        mVCPApi = VCPAPI.getInstance();
        mAllContacts = new ArrayList<>();
    }

    public interface ContactResultCallback {
        void onContactLoadSuccess();
    }

    /**
     * Returns the same instance on every later call, so observers attached at any time see later
     * posts.
     */
    public LiveData<List<Contact>> getContacts() {
        if (mContacts == null) {
            mContacts = new MutableLiveData<>();
        }

        return mContacts;
    }

    public void loadContacts() {
        // A load requested while a directory request is open is dropped, not queued.
        if (mIsAlreadyRequesting) {
            XLogger.d(TAG + "::loadContacts", "still trying to load contacts");
            return;
        }

        // Observers were given a copy, so clearing this list leaves what they show.
        if (mAllContacts != null) {
            mAllContacts.clear();
        }

        // The list is taken from the repository's current value, so it can be null if nothing is
        // loaded yet; onSuccess then skips the merge and posts null.
        mAllContacts = mRepository.fetchContacts().getValue();
        if (mAllContacts != null) {
            // Sorted case-insensitively by name, so getViewData can group rows under one header
            // per first letter.
            mAllContacts.sort(new Comparator<Contact>() {
                @Override
                public int compare(Contact contact, Contact otherContact) {
                    return contact.getName().compareToIgnoreCase(otherContact.getName());

                }
            });
        }

        // Set before the call, so a callback that runs during VCPDirectory still clears it.
        mIsAlreadyRequesting = true;
        VCPApiClient.getInstance().VCPDirectory(this);
    }

    public void registerCallback(ContactResultCallback callback) {
        mCallback = callback;
    }

    public boolean isFetchingContacts() {
        return mIsAlreadyRequesting;
    }

    /**
     * Builds header and contact rows from the sorted posted list. For Bob, 3com, adam and Alice,
     * sorted as 3com, adam, Alice, Bob, the rows are #, 3com, A, adam, Alice, B, Bob, because a
     * header is added whenever the uppercased first letter differs from the last header.
     */
    public List<ContactView> getViewData() {

        List<ContactView> contactViewData = new ArrayList<>();

        if (mContacts != null && mContacts.getValue() != null && !mContacts.getValue().isEmpty()) {

            List<Contact> contacts = mContacts.getValue();
            String heading = "";

            for (Contact contact : contacts) {

                // Names not starting with a letter are grouped under a single "#" header
                if (!Character.isAlphabetic(contact.getName().charAt(0))) {
                    // The # header is added only while no header exists yet; a non-letter name
                    // sorted after a letter section joins that section without a new header.
                    if (heading.equals("")) {
                        heading = "#";

                        ContactView contactView = new ContactView(null, ContactListViewAdapter.ContactViewType.CONTACT_HEADER);
                        contactView.setDisplayName(heading);
                        contactView.setVisibility(true);

                        contactViewData.add(contactView);
                    }
                } else if (!contact.getName().substring(0,1).toUpperCase().equals(heading.toUpperCase())) {
                    heading = contact.getName().substring(0,1).toUpperCase();

                    ContactView contactView = new ContactView(null, ContactListViewAdapter.ContactViewType.CONTACT_HEADER);
                    contactView.setDisplayName(heading);
                    contactView.setVisibility(true);

                    contactViewData.add(contactView);
                }

                contactViewData.add(new ContactView(contact, ContactListViewAdapter.ContactViewType.CONTACT));
            }
        }

        XLogger.d(TAG + "::getViewData", "contactViewData size: " + contactViewData.size());

        return contactViewData;
    }

    /**
     * Matches against the posted list, not mAllContacts; an empty keyword matches every contact.
     */
    public List<ContactView> getFilteredViewData(String keyword) {
        List<ContactView> contactViewData = new ArrayList<>();
        XLogger.d(TAG + "::getFilteredViewData", "mContacts size: "
                + (mContacts != null && mContacts.getValue() != null ? mContacts.getValue().size() : 0));

        if (mContacts != null && mContacts.getValue() != null && !mContacts.getValue().isEmpty()) {
            List<Contact> contacts = mContacts.getValue();

            for (Contact contact : contacts) {

                String name = contact.getName().toLowerCase();

                // Name and keyword are lowercased for a case-insensitive match. Filtered results
                // carry no headers.
                if (name.contains(keyword.toLowerCase())) {
                    contactViewData.add(new ContactView(contact, ContactListViewAdapter.ContactViewType.CONTACT));
                }
            }
        }

        XLogger.d(TAG + "::getFilteredViewData", "contactViewData size: " + contactViewData.size());

        return contactViewData;
    }

    @Override
    public void onSuccess(VCPAddressBookResponse response) {
        XLogger.d(TAG + "::onSuccess", "prepare for updating contacts");

        // The request is over either way; with a null response nothing is posted.
        mIsAlreadyRequesting = false;
        if (response != null) {

            // Each directory entry is matched by exact, case-sensitive equality between the
            // contact name and the entry's description.
            for (VCPAddressBookResponse.VCPContact vcpContact : response.getContacts()) {


                if (mAllContacts != null) {
                    Optional<Contact> matchingContact = mAllContacts.stream()
                            .filter(contact -> contact.getName().equals(vcpContact.getDescription()))
                            .findFirst();

                    if (matchingContact.isPresent()) {
                        // A matching local contact gains the directory number as an extra
                        // PBX-typed number, so no second contact is created.
                        matchingContact.get().addPhoneNumber(AppUtils.getString(R.string.phone_type_pbx), vcpContact.getPhone());
                    } else {
                        // An unmatched entry becomes a new contact built from its description,
                        // phone and speed-dial code, and its phone is also added as a PBX number.
                        Contact newContact = new Contact(vcpContact.getDescription(), vcpContact.getPhone(), vcpContact.getSpeedDialCode());
                        newContact.addPhoneNumber(AppUtils.getString(R.string.phone_type_pbx), vcpContact.getPhone());
                        mAllContacts.add(newContact);
                    }
                }
            }

            if (mAllContacts != null) {
                XLogger.d(TAG + "::onSuccess", "posting all contacts. count: " + mAllContacts.size());
                XLogger.d(TAG + "::onSuccess", "sorting contacts.");
                mAllContacts.sort(new Comparator<Contact>() {
                    @Override
                    public int compare(Contact contact, Contact otherContact) {
                        return contact.getName().compareToIgnoreCase(otherContact.getName());
                    }
                });
            }

            // getContacts must have run before a response arrives, since mContacts is created
            // there. A copy is posted, so the next loadContacts can clear mAllContacts without
            // emptying what observers were given.
            mContacts.postValue(mAllContacts == null ? null : new ArrayList<>(mAllContacts));

            if (mCallback != null) {
                // postValue applies the list later on the main thread, so reading mContacts inside
                // this callback may still return the previous list.
                mCallback.onContactLoadSuccess();
            }
        }
    }

    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d(TAG + "::onUnauthorizedAccess", "what to do if unauthorized");
        XLogger.d(TAG + "::onUnauthorizedAccess", "message:" + message);
        String defaultMessage = AppUtils.getString(R.string.session_expired_message);
        SettingsPreference.setNotificationMessage(message.isEmpty() ? defaultMessage : message);
        // Cleared so that a later loadContacts can start a new request.
        mIsAlreadyRequesting = false;
        LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.unauthorized_message));
    }

    private void loadVCPDirectory() {
    }
}
