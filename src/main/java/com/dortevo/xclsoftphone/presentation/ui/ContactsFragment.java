/*
 * Shows the device's contacts in a searchable list and lets the user dial a contact's number or
 * open its details. onCreateView builds the adapter, a hidden search view and a permission-result
 * callback, and onResume registers for phone registration updates and checks READ_CONTACTS. With
 * permission, loadContacts creates the activity-scoped ContactViewModel once and asks it to load
 * only while the web phone is registered. Registration updates and search text changes re-enter
 * loadContacts or filter in memory, and onContactLoadSuccess repaints the list on the UI thread
 * using the stored search text.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.dortevo.CallManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.Contact;
import com.dortevo.xclsoftphone.databinding.FragmentContactsBinding;
import com.dortevo.xclsoftphone.presentation.presenter.WebPhonePresenter;
import com.dortevo.xclsoftphone.presentation.ui.adapter.ContactListViewAdapter;
import com.dortevo.xclsoftphone.presentation.viewmodel.ContactViewModel;
import com.dortevo.xclsoftphone.util.AppNavigator;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment itself is handed out as adapter click listener, search listener, registration
 * listener and view-model callback, so all four kinds of event arrive on this one object.
 */
public class ContactsFragment extends Fragment implements ContactListViewAdapter.ContactListItemClickListener,
        SearchView.OnQueryTextListener, WebPhoneControllerInterface.OnRegistrationUpdatedListener, ContactViewModel.ContactResultCallback {
    private static final String TAG = "ContactsFragment";

    /**
     * Set in onCreateView; later methods use it without a null check, so they rely on the view
     * already existing.
     */
    private FragmentContactsBinding mBinding;
    /**
     * Stays null until loadContacts first runs with permission; loadContacts uses null to pick
     * first setup over refresh, and onQueryTextChange uses it to skip filtering before any load.
     */
    private ContactViewModel mContactViewModel;
    private ContactListViewAdapter mContactListViewAdapter;
    private WebPhonePresenter mWebPhonePresenter;
    /**
     * Empty means unfiltered. Typing "ann" stores "ann", and a later load success reapplies
     * getFilteredViewData("ann") so the filter survives a reload.
     */
    private String mSearchText = "";

    private ActivityResultLauncher<String[]> mActivityResultLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        XLogger.d(TAG + "::onCreateView", "");
        // attachToParent is false because the fragment manager attaches the returned root itself.
        mBinding = FragmentContactsBinding.inflate(inflater, container, false);
        View root = mBinding.getRoot();

        //Init web phone presenter
        mWebPhonePresenter = new WebPhonePresenter();

        //Init recyclerview adapter
        mContactListViewAdapter = new ContactListViewAdapter();
        mBinding.contactListRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mBinding.contactListRecyclerview.setAdapter(mContactListViewAdapter);
        // A null animator disables RecyclerView change animations when the whole list is replaced
        // on each update.
        mBinding.contactListRecyclerview.setItemAnimator(null);

        // The search view starts hidden and becomes visible only once contacts are loaded.
        initSearchView();


        //load contacts once the read contacts permission is granted
        mActivityResultLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                XLogger.d(TAG + "::onActivityResult", "");
                                // Each granted or denied permission arrives as one map entry; only
                                // READ_CONTACTS mapped to true triggers a load, and any other key
                                // or a denial only logs.
                                Iterator<Map.Entry<String, Boolean>> itr = result.entrySet().iterator();
                                while (itr.hasNext()) {
                                    Map.Entry<String, Boolean> entry = itr.next();
                                    XLogger.d(TAG + "::onActivityResult", "  key: " + entry.getKey() + ", value: " + entry.getValue());

                                    if (entry.getKey().equals(Manifest.permission.READ_CONTACTS) && entry.getValue()) {
                                        loadContacts();
                                    } else {
                                        XLogger.d(TAG + "::onActivityResult", "  show label below, click button to allow permission");
                                    }
                                }
                            }
                        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();


        // Checking permission on every resume means that returning from app settings with the
        // permission now granted loads the contacts.
        XLogger.d(TAG + "::onResume", "");
        //register action event listeners to web phone presenter
        mWebPhonePresenter.addRegistrationListener(this);

        checkReadContactPermission();
    }

    @Override
    public void onPause() {
        super.onPause();

        XLogger.d(TAG + "::onPause", "");
    }

    /**
     * The rationale check only changes the log text; both branches that lack the permission show
     * the same snackbar.
     */
    private void checkReadContactPermission() {

        if (AppUtils.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {

            XLogger.d(TAG + "::checkReadContactPermission", "READ_CONTACTS Permission is already granted.");

            loadContacts();
        } else if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(), Manifest.permission.READ_CONTACTS)) {

            //show snack bar here. the acceptance of permission
            // may come from the message from snack bar

            XLogger.d(TAG + "::checkReadContactPermission", "try ask permission with snackbar.");
            showPermissionMessage();

        } else {
            XLogger.d(TAG + "::checkReadContactPermission", "Ask user to go to app settings to show permissions");
            showPermissionMessage();
        }
    }

    private void showPermissionMessage() {
        // The snackbar is skipped while the root view is not attached to a parent.
        if (mBinding.getRoot().getParent() != null) {
            Snackbar snackbar = Snackbar.make(
                    mBinding.getRoot(),
                    AppUtils.getString(R.string.read_contacts_permission_message),
                    Snackbar.LENGTH_LONG);

            // update the text to allow long text display
            TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            // Ten lines with wrapping let the long permission message show in full instead of one
            // truncated line.
            snackTextView.setMaxLines(10);
            snackTextView.setSingleLine(false);

            snackbar.setAction(AppUtils.getString(R.string.settings), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user grants the permission in app settings; the next onResume check
                    // picks it up.
                    AppUtils.showAppSettings();
                }
            });
            snackbar.show();
        }
    }

    /**
     * The first successful call wires the view model, observer and callbacks; later calls only
     * reload and re-show the search view.
     */
    private void loadContacts() {
        if (mContactViewModel == null) {
            if (getViewLifecycleOwner() == null) {
                XLogger.d(TAG + "::loadCallLogs", "getViewLifecycleOwner is null. Can't init viewmodel");
                return;
            }
            XLogger.d(TAG + "::loadContacts", "initial loadContacts");
            // Scoping to the activity returns the same instance to any fragment of that activity,
            // and it outlives this fragment's view.
            mContactViewModel = new ViewModelProvider(requireActivity()).get(ContactViewModel.class);
            // Tied to the view lifecycle, so updates stop once the view is destroyed.
            mContactViewModel.getContacts().observe(getViewLifecycleOwner(), new Observer<List<Contact>>() {
                @Override
                public void onChanged(@Nullable List<Contact> result) {
                    XLogger.d(TAG + "::loadContacts::onChanged", "load data.");
                    // Each new list resets the search box and shows the full, unfiltered view
                    // data.
                    mBinding.contactSearchView.setQuery("", false);
                    mBinding.contactSearchView.setVisibility(View.VISIBLE);
                    mBinding.contactSearchView.clearFocus();

                    mContactListViewAdapter.updateContactViewList(mContactViewModel.getViewData());
                }
            });
            // Registers for onContactLoadSuccess, which repaints with the current search text.
            mContactViewModel.registerCallback(this);
            mContactListViewAdapter.setContactListItemClickListener(this);

            // If the phone is not yet registered the view model exists but nothing loads; a later
            // REGISTERED or XCL_PHONE_READY update calls loadContacts again, takes the refresh
            // branch and loads then.
            if (mWebPhonePresenter.isWebPhoneRegistered()) {
                mContactViewModel.loadContacts();
            } else
                XLogger.d(TAG + "::loadContacts", "load data. not yet ready.");
        } else {
            XLogger.d(TAG + "::loadContacts", "refresh contacts");
            XLogger.d(TAG + "::loadContacts", "refresh contacts, searchText:" + mSearchText);
            mContactListViewAdapter.setContactListItemClickListener(this);

            if (mWebPhonePresenter.isWebPhoneRegistered()) {
                mContactViewModel.loadContacts();
            }
            mBinding.contactSearchView.setVisibility(View.VISIBLE);

            if (!mSearchText.isEmpty()) {
            }

        }
    }

    /**
     * Relies on the binding inflated just before in onCreateView; it returns without setup when
     * there is no activity or binding.
     */
    private void initSearchView() {
        XLogger.d(TAG + "::initSearchView", "");
        if (getActivity() == null || mBinding == null)
            return;

        mBinding.contactSearchView.clearFocus();
        mBinding.contactSearchView.setVisibility(View.GONE);
        mBinding.contactSearchView.setOnQueryTextListener(this);
    }

    @Override
    public void onContactItemCallButtonClicked(@Nullable String contactNumber) {

        // Both conditions must hold; otherwise a toast names the reason, with an ongoing call
        // reported before a missing registration. A contact without a number has nothing to dial.
        if (contactNumber == null) {
            return;
        }
        if (mWebPhonePresenter.isWebPhoneRegistered() && CallManager.canMakeOutboundCall()) {

            // Every non-digit is removed, so "+1 (555) 010-2000" is dialled as "15550102000",
            // without the plus.
            String formattedDialNumber = contactNumber.replaceAll("[^0-9]", "");

            mWebPhonePresenter.callOut(formattedDialNumber);
            // Navigation to the call screen follows only after callOut has been issued.
            AppNavigator.navigateToCall();
        } else {
            if (getActivity() == null)
                return;

            // Both conditions are read again inside the runnable, so the toast reflects state when
            // it runs; if both pass by then, no toast appears.
            requireActivity().runOnUiThread(() -> {
                if (!CallManager.canMakeOutboundCall())
                    AppUtils.toastMessage(AppUtils.getString(R.string.ongoing_call_exist));

                else if (!mWebPhonePresenter.isWebPhoneRegistered())
                    AppUtils.toastMessage(AppUtils.getString(R.string.xclphone_unregistered));
            });
        }
    }

    @Override
    public void onContactItemInfoButtonClicked(Uri contactURI) {
        // A contact without a URI only logs and opens nothing.
        if (contactURI != null) {
            AppUtils.showContactInfo(contactURI);
        } else {
            XLogger.d(TAG + "::onContactItemInfoButtonClicked", "contactURI does not exist!");
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        XLogger.d(TAG + "::onQueryTextChange", "text:" + newText);

        // Clearing the query with permission reloads through loadContacts for the full list; other
        // text filters the loaded data in memory. Before the view model exists the text is dropped
        // and mSearchText keeps its old value.
        if (AppUtils.isPermissionGranted(Manifest.permission.READ_CONTACTS)
                && newText.isEmpty()) {
            mSearchText = newText;
            loadContacts();
        } else {
            if (mContactViewModel != null) {
                mSearchText = newText;
                mContactListViewAdapter.updateContactViewList(mContactViewModel.getFilteredViewData(newText));
            }
        }

        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus registrationStatus) {
        XLogger.d(TAG + "::onRegistrationUpdated", "registrationStatus " + registrationStatus);

        // No activity means the fragment is detached, so there is nothing to update.
        if (getActivity() == null)
            return;

        // Other registration statuses are ignored; only the two ready states start loading, after
        // a permission check.
        requireActivity().runOnUiThread(() -> {
            //load contact if its status is 'REGISTERED' or 'XCL_PHONE_READY'
            if (registrationStatus == WebPhone.RegistrationStatus.REGISTERED || registrationStatus == WebPhone.RegistrationStatus.XCL_PHONE_READY) {
                if (!AppUtils.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
                    // Without permission this shows the permission snackbar rather than loading.
                    checkReadContactPermission();
                } else {
                    loadContacts();
                }
            }
        });
    }

    @Override
    public void onContactLoadSuccess() {
        // Without an activity there is no UI thread to post to, so the result is not shown.
        if (getActivity() == null)
            return;

        //Need to update ui  from main thread.
        requireActivity().runOnUiThread(() -> {

            mBinding.contactSearchView.setVisibility(View.VISIBLE);

            // The stored search text is reapplied, so a reload keeps whatever filter the user had
            // typed.
            if (mSearchText.isEmpty()) {
                XLogger.d(TAG + "::onContactLoadSuccess", "empty refresh contacts, searchText:" + mSearchText);
                mContactListViewAdapter.updateContactViewList(mContactViewModel.getViewData());
            } else {
                XLogger.d(TAG + "::onContactLoadSuccess", "not empty empty refresh contacts, searchText:" + mSearchText);
                mContactListViewAdapter.updateContactViewList(mContactViewModel.getFilteredViewData(mSearchText));
            }
        });
    }
}
