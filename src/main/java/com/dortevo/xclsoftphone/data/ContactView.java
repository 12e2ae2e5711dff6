/*
 * Holds one row of the contact list, either a Contact or, with a null contact, a header whose
 * display name stays null until setDisplayName is called. The row type is stored as the int value
 * of the adapter's ContactViewType, and the selected number index starts at 0 and cycles through
 * the contact's numbers.
 */
package com.dortevo.xclsoftphone.data;

import com.dortevo.xclsoftphone.presentation.ui.adapter.ContactListViewAdapter;

/**
 * A contact row or a header row (no contact). Keeps the expanded state and the selected number.
 */
public class ContactView {
    private final Contact mContact;
    private final int mTypeView;
    private String mDisplayName;
    private boolean mIsVisible;
    private int mSelectedPhoneNumberPosition;

    public ContactView(Contact contact, ContactListViewAdapter.ContactViewType typeView) {
        mContact = contact;
        mTypeView = typeView.getValue();
        if (contact != null) {
            mDisplayName = contact.getName();
        }
    }

    public Contact getContact() {
        return mContact;
    }

    public int getTypeView() {
        return mTypeView;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisibility(boolean visible) {
        mIsVisible = visible;
    }

    public int getSelectedPhoneNumberPosition() {
        return mSelectedPhoneNumberPosition;
    }

    /**
     * Steps to the next number, wrapping to the first.
     */
    public void nextSelectedPhoneNumberPosition() {
        // With 3 numbers the index runs 0, 1, 2, 0; on a header row this throws
        // NullPointerException, and on a contact with no numbers it throws ArithmeticException.
        mSelectedPhoneNumberPosition = (mSelectedPhoneNumberPosition + 1) % mContact.getContactPhoneCount();
    }

    public void setSelectedPhoneNumber(int position) {
        mSelectedPhoneNumberPosition = position;
    }
}
