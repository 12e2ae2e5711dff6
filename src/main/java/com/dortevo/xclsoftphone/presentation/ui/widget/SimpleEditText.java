/*
 * Text field that can raise the soft keyboard on request and passes Back key releases to a
 * listener before the input method sees them. showKeyboard focuses the view and sets a pending
 * flag. tryShowKeyboard acts on that flag at once if the window has focus, and
 * onWindowFocusChanged tries again, so a request made before the window gains focus is carried out
 * when it does.
 */
package com.dortevo.xclsoftphone.presentation.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.dortevo.xclsoftphone.util.XLogger;

public class SimpleEditText extends AppCompatEditText {

    private static final String TAG = "SimpleEditText";
    /**
     * Pending keyboard request, cleared once it has been tried with window focus, even if this
     * view was not focused at that moment.
     */
    private boolean showKeyboard;

    private SimpleEditText.OnBackPressedListener listener;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public SimpleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressedListener(SimpleEditText.OnBackPressedListener listener) {
        this.listener = listener;
    }

    public void showKeyboard() {
        requestFocus();
        showKeyboard = true;
        tryShowKeyboard();
    }

    private void tryShowKeyboard() {
        if (hasWindowFocus() && showKeyboard) {
            if (isFocused()) {
                post(() -> {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(SimpleEditText.this, InputMethodManager.SHOW_IMPLICIT);
                });
            }
            showKeyboard = false;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            XLogger.d(TAG + "::onKeyPreIme", "back press!");
            listener.onBackPressed();
            // Consuming the release stops the input method and the default handling from acting on
            // Back; ACTION_DOWN still falls through to super.
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        tryShowKeyboard();
    }

}
