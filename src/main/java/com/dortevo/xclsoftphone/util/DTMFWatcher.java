package com.dortevo.xclsoftphone.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;

/**
 * Sends one character to the presenter on every text change.
 */
public class DTMFWatcher implements TextWatcher {

    private static final String TAG = "DTMFWatcher";

    private final WebPhonePresenter mPresenter;

    public DTMFWatcher(final WebPhonePresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        XLogger.d(TAG + "::onTextChanged", "[" + s.toString() + "]");

        if (s.length() > 0) {
            // This is always the last character of the whole field, even after a deletion or
            // paste: pasting "123" sends only "3", and deleting a digit resends the one now at the
            // end.
            char dialTone = s.charAt(s.length() - 1);

            if (!String.valueOf(dialTone).isEmpty()) {
                XLogger.d(TAG + "::onTextChanged", "dialing: [" + dialTone + "]");

                mPresenter.dial(String.valueOf(dialTone));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
