/*
 * Watches a text field and forwards each run of newly inserted characters to
 * WebPhonePresenter.dial, ignoring deletions; the before and after callbacks do nothing.
 */
package com.dortevo.xclsoftphone.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;

/**
 * Sends the characters each text change inserts to the presenter.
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

        // count is the length of the new text at start, so if an input method replaces a whole
        // span, the full span is sent again, not just the added character.
        if (count > 0) {
            // Only the inserted characters: pasting "123" sends "123", and a deletion sends
            // nothing.
            String dialTone = s.subSequence(start, start + count).toString();

            if (!dialTone.isEmpty()) {
                XLogger.d(TAG + "::onTextChanged", "dialing: [" + dialTone + "]");

                mPresenter.dial(dialTone);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
