/*
 * Shows the softphone's call history and loads it only once the phone is registered. Each resume
 * subscribes to registration updates and calls loadCallLogs. The first registered load takes the
 * activity-scoped CallLogViewModel, observes its call-log data for the view's lifetime, and
 * requests the SIP list. Later loads fetch the list that matches the filter chosen in the bottom
 * sheet, and every emitted list reaches the adapter through the model's view data. A row's call
 * button dials the digits of its number and opens the call screen; its info button shows the
 * contact.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dortevo.CallManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.CallLog;
import com.dortevo.xclsoftphone.databinding.FragmentCallLogBinding;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.presentation.ui.adapter.CallLogViewAdapter;
import com.dortevo.xclsoftphone.presentation.viewmodel.CallLogViewModel;
import com.dortevo.xclsoftphone.service.ServiceStateManager;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;
import java.util.Map;

public class CallLogFragment extends Fragment implements CallLogViewAdapter.CallLogItemClickListener, View.OnClickListener, CallLogFilterBottomFragment.OnFilterButtonClickListener, WebPhoneControllerInterface.OnRegistrationUpdatedListener {

    public static final String TAG = "CallLogFragment";

    private FragmentCallLogBinding mBinding;
    /**
     * Null until the first registered load, and a non-null value selects the refresh branch in
     * loadCallLogs; onDestroyView resets it so a recreated view sets up its own observer.
     */
    private CallLogViewModel mViewModel;
    private CallLogViewAdapter mCallLogViewAdapter;
    private ActivityResultLauncher<String[]> mActivityResultLauncher;
    private WebPhonePresenter mWebPhonePresenter;
    /**
     * Set to SIP_CALL at setup and replaced by the bottom-sheet choice; read by every later
     * refresh.
     */
    private CallLogViewModel.CallTypeFilter mCallTypeFilter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        mBinding = FragmentCallLogBinding.inflate(inflater, container, false);
        mWebPhonePresenter = new WebPhonePresenter();
        mCallLogViewAdapter = new CallLogViewAdapter();

        mBinding.callLogRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mBinding.callLogRecyclerview.setAdapter(mCallLogViewAdapter);
        // With no item animator, rows are redrawn in place on each list update instead of
        // animating changes.
        mBinding.callLogRecyclerview.setItemAnimator(null);
        mBinding.callLogFilterButton.setOnClickListener(this);

        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        XLogger.d("CallLogFragment::onActivityResult", "");
                        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                            XLogger.d("CallLogFragment::onActivityResult", "  key: " + entry.getKey() + ", value: " +  entry.getValue());
                            if (entry.getKey().equals(Manifest.permission.READ_CALL_LOG) && entry.getValue()) {
                                loadCallLogs();
                            } else {
                                XLogger.d("CallLogFragment::onActivityResult", "  show label below, click button to allow permission");
                            }
                        }
                    }
                });

        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        XLogger.d("CallLogFragment::onResume", "");

        // The listener is added here and removed in onPause, so registration updates arrive only
        // while the screen is resumed; a REGISTERED or XCL_PHONE_READY update then retries
        // loadCallLogs.
        mWebPhonePresenter.addRegistrationListener(this);
        ServiceStateManager.findOrCreate(CallLogFragment.TAG, true);

        checkCallLogPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        XLogger.d("CallLogFragment::onPause", "");
        mWebPhonePresenter.removeRegistrationListener(this);
        ServiceStateManager.findOrCreate(CallLogFragment.TAG, false);
    }

    @Override
    public void onDestroyView() {
        XLogger.d(TAG, "::onDestroyView");
        super.onDestroyView();
        if (mViewModel != null) {
            // Stops the model's observation for this view before the reference is dropped; the
            // null then makes the next load run setup again for the new view.
            mViewModel.cancelObservable(getViewLifecycleOwner());
            mViewModel = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the filter button registers this fragment as its click listener.
        if (id == R.id.call_log_filter_button) {
            CallLogFilterBottomFragment filterSheet = new CallLogFilterBottomFragment();
            // The sheet reports the chosen filter back through onFilterButtonClicked.
            filterSheet.setOnFilterButtonClickListener(this);
            filterSheet.show(getChildFragmentManager(), CallLogFilterBottomFragment.class.getSimpleName());
        }
    }

    private void checkCallLogPermission() {
        loadCallLogs();
    }

    /**
     * Takes one of three paths: when unregistered it only logs; on the first registered call it
     * sets up the model and observer and fetches SIP logs; afterwards it refetches by filter, e.g.
     * choosing MISSED_CALL later runs fetchMissedCallLogs.
     */
    private void loadCallLogs() {
        XLogger.d("CallLogFragment::loadCallLogs", "");

        if (mViewModel == null && mWebPhonePresenter.isWebPhoneRegistered()) {
            // make sure fragmentLifeCycle is ready
            if (getViewLifecycleOwner() == null) {
                XLogger.d("CallLogFragment::loadCallLogs", "getViewLifecycleOwner is null. Can't init viewmodel");
                return;
            }

            // Scoped to the activity, so the same model instance and its data outlive this
            // fragment's view and are returned again when the view is recreated.
            mViewModel = new ViewModelProvider(requireActivity()).get(CallLogViewModel.class);
            mCallTypeFilter = CallLogViewModel.CallTypeFilter.SIP_CALL;

            // Bound to the view lifecycle, so updates stop once the view is destroyed.
            mViewModel.fetchCallLogs().observe(getViewLifecycleOwner(), new Observer<List<CallLog>>() {
                        @Override
                        public void onChanged(List<CallLog> callLogList) {
                            XLogger.d("CallLogFragment::onChanged", "");

                            if (getActivity() != null) {
                                // The adapter update is posted to the main thread before touching
                                // the list.
                                getActivity().runOnUiThread(() -> {
                                    // An empty list clears the rows of the previous filter too.
                                    if (callLogList != null && callLogList.isEmpty()) {
                                        XLogger.d("CallLogFragment::onChanged", "call is empty");
                                    }
                                    // The adapter gets the model's view data, not callLogList
                                    // itself.
                                    mCallLogViewAdapter.updateCallLogs(mViewModel.getViewData());
                                });
                            }
                        }
                    }
            );

            mCallLogViewAdapter.setListener(this);

            if (mWebPhonePresenter.isWebPhoneRegistered()) {
                mViewModel.fetchSipCallLogs();
            }
        }
        else if (mWebPhonePresenter.isWebPhoneRegistered()){
            // refresh call logs according to the selected filter
            if (mCallTypeFilter == CallLogViewModel.CallTypeFilter.MISSED_CALL) {
                mViewModel.fetchMissedCallLogs();
            } else if (mCallTypeFilter == CallLogViewModel.CallTypeFilter.INCOMING_CALL) {
                mViewModel.fetchIncomingCallLogs();
            } else if (mCallTypeFilter == CallLogViewModel.CallTypeFilter.OUTGOING_CALL) {
                mViewModel.fetchOutgoingCallLogs();
            }
            else if (mCallTypeFilter == CallLogViewModel.CallTypeFilter.SIP_CALL) {
                mViewModel.fetchSipCallLogs();
            }
            else {
                // Any value not matched above, including null, also falls back to the SIP list.
                mViewModel.fetchSipCallLogs();
            }
        }
        else {
            // Nothing is fetched; the load is retried from onRegistrationUpdated once registration
            // completes.
            XLogger.d("CallLogFragment::loadCallLogs", "WebPhone might not be registered yet!");
        }
    }

    @Override
    public void onCallLogItemCallButtonClicked(String phoneNumber) {
        XLogger.d("CallLogFragment::onCallLogItemCallButtonClicked", "phoneNumber " + phoneNumber);

        if (!mWebPhonePresenter.isWebPhoneRegistered() || !CallManager.canMakeOutboundCall()) {
            if (getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                    // The outbound-call check comes first, so when both checks fail the
                    // ongoing-call message is the one shown.
                    if (!CallManager.canMakeOutboundCall()) {
                        AppUtils.toastMessage(AppUtils.getString(R.string.ongoing_call_exist));
                    } else if (!mWebPhonePresenter.isWebPhoneRegistered()) {
                        AppUtils.toastMessage(AppUtils.getString(R.string.xclphone_unregistered));
                    }
                });
            }
            return;
        }

        // Every non-digit is removed, including a leading plus. For example "+1 (555) 010-2030"
        // becomes "15550102030". Input with no digits, such as a withheld caller, gives an empty
        // string, and nothing is dialed.
        String sanitizedNumber = phoneNumber.replaceAll("[^0-9]", "");
        if (sanitizedNumber.isEmpty()) {
            return;
        }
        mWebPhonePresenter.callOut(sanitizedNumber);

        // Opens the call screen only after a non-empty number was passed to callOut.
        AppNavigator.navigateToCall();
    }

    @Override
    public void onCallLogItemInfoButtonClicked(Uri uri) {

        AppUtils.showContactInfo(uri);
    }

    @Override
    public void onFilterButtonClicked(CallLogViewModel.CallTypeFilter callTypeFilter) {
        // Stored before loading so the refresh branch uses it; if setup has not happened yet,
        // setup overwrites it with SIP_CALL.
        mCallTypeFilter = callTypeFilter;
        loadCallLogs();
    }

    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus registrationStatus) {
        XLogger.d("CallLogFragment::onRegistrationUpdated", "registrationStatus "  + registrationStatus);

        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {
                // Any other status is ignored and leaves the list as it is.
                if (registrationStatus == WebPhone.RegistrationStatus.REGISTERED || registrationStatus == WebPhone.RegistrationStatus.XCL_PHONE_READY) {
                    loadCallLogs();
                }
            });
        }
    }
}
