/*
 * Shows an about screen with the app version and build date and the signed-in account, and while
 * it is visible it sends the user to the call screen when a call starts ringing. The binding and
 * presenter are created in onCreateView, and the labels are filled in onViewCreated. The
 * call-state listener is added on every resume and removed only when the view is destroyed.
 * ServiceStateManager is told true on resume and false on pause under this fragment's tag, so the
 * two calls bracket the time the screen is in front.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dortevo.Call;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.databinding.FragmentAboutBinding;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

/**
 * Acts as its own call-state listener through the WebPhonePresenter created with the view.
 */
public class AboutFragment extends Fragment implements WebPhoneControllerInterface.OnCallStateUpdatedListener {

    private final static String TAG = "AboutFragment";
    private FragmentAboutBinding mBinding;
    private WebPhonePresenter mWebPhonePresenter;

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBinding = FragmentAboutBinding.inflate(inflater, container, false);
        // A new presenter is made with each view, and the register and unregister helpers both go
        // through this instance.
        mWebPhonePresenter = new WebPhonePresenter();

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBinding.aboutToolbar.setNavigationOnClickListener(v -> AppNavigator.navigateUp());

        // Gives text such as version followed directly by the build date in parentheses, with no
        // space between them.
        mBinding.versionTextview.setText(AppUtils.getAppVersion() + "(" + AppUtils.getAppBuildDate() + ")");
        // Shows the account as extension@domain, built from the two values stored in
        // LoginPreference.
        mBinding.accountTextview.setText(LoginPreference.getExtension() + "@" + LoginPreference.getDomain());
        XLogger.d(TAG + "::onViewCreated", "User-Agent: " + AppUtils.getAppUserAgent());
    }

    @Override
    public void onResume() {
        super.onResume();
        registerWebPhoneListeners();

        // The tag passed here is the same one used in onPause, so both calls refer to the same
        // entry.
        ServiceStateManager.findOrCreate(TAG, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        ServiceStateManager.findOrCreate(TAG,false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Added on each resume; kept while paused, like the main screen's, and dropped with the view.
        unregisterWebPhoneListeners();
    }

    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d(TAG + "::onCallStateUpdated", call.getCallerIdNumber());

        // The callback can arrive while the fragment is detached, or off the main thread, so it
        // checks for an activity and posts the navigation to the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only the RINGING state causes navigation, and every other state update is
                // ignored here.
                if (call != null && call.getCallState() == Call.CallState.RINGING) {
                    AppNavigator.navigateToCall();
                }
            });
        }
    }

    private void registerWebPhoneListeners() {
        // Runs on every resume, so each return to this screen adds the listener again.
        mWebPhonePresenter.addCallStateListener(1, this);
    }

    private void unregisterWebPhoneListeners() {
        mWebPhonePresenter.removeCallStateListener(this);
    }
}
