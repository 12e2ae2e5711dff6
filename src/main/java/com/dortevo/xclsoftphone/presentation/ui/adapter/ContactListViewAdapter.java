/*
 * Feeds a RecyclerView from one flat list of ContactView entries that mixes section headers and
 * contact rows, picking each row's layout from the entry's stored type value. Contact rows show a
 * name, one selected phone number with its type, and a collapsible action area. Clicks on call,
 * info, next-number and the row itself all go through the holder's onClick. Expansion state and
 * the selected number live on the ContactView entries, so they survive recycling: the holder
 * copies them in on bind, writes changes back, then asks the adapter to rebind that position.
 */
package com.dortevo.xclsoftphone.presentation.ui.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.ContactView;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

public class ContactListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ContactListViewAdapter";

    /**
     * The int values must match what ContactView.getTypeView returns, since getItemViewType passes
     * that raw int straight through as the RecyclerView view type.
     */
    public enum ContactViewType {
        CONTACT(0),
        CONTACT_HEADER(1);

        private final int value;
        ContactViewType(int newValue) {
            this.value = newValue;
        }

        public int getValue() { return this.value; }
    }

    public interface ContactListItemClickListener {
        void onContactItemCallButtonClicked(String phoneNumber);
        void onContactItemInfoButtonClicked(Uri contactLookupUri);
    }

    /**
     * Starts empty so getItemCount is 0 before the first update; the caller's list is later kept
     * by reference, not copied.
     */
    private List<ContactView> mContactViewList;
    private ContactListItemClickListener mListener;

    public ContactListViewAdapter() {
        super();
        mContactViewList = new ArrayList<>();
    }

    public void setContactListItemClickListener(ContactListItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Replaces the whole list and redraws every row; a null list would throw in the log call
     * before anything is stored.
     */
    public void updateContactViewList(List<ContactView> contactViewList) {
        XLogger.d(TAG + "::updateContactViewList", "updating contactViews. Size: " + contactViewList.size());
        mContactViewList = contactViewList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than CONTACT's value, including an unknown one, falls through to a
        // header row.
        if (viewType == ContactViewType.CONTACT.getValue()) {
            View view =
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_item, parent, false);
            return new ContactViewHolder(view);
        } else {
            View view =
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_header_item, parent, false);
            return new ContactHeaderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactView contactView = mContactViewList.get(position);
        // The casts rely on this entry's type still matching the one getItemViewType reported when
        // the holder was created for this position.
        if (contactView.getTypeView() == ContactViewType.CONTACT.getValue()) {
            ((ContactViewHolder)holder).setContactView(contactView);
            ((ContactViewHolder)holder).setPosition(position);
            ((ContactViewHolder)holder).showActions(contactView.isVisible());
            ((ContactViewHolder)holder).setListener(mListener);
        } else {
            ((ContactHeaderViewHolder)holder).setHeader(contactView.getDisplayName());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the entry's stored int unchanged; it should be 0 or 1 for onCreateViewHolder to
        // pick the intended layout.
        return mContactViewList.get(position).getTypeView();
    }

    @Override
    public int getItemCount() {
        return mContactViewList.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mDisplayNameTextView;
        private final TextView mPhoneNumberTextView;
        private final TextView mPhoneNumberTypeTextView;
        private final ImageButton mCallButton;
        private final ImageButton mInfoButton;
        private final ImageButton mPhoneNumberNextButton;
        private final ImageButton mLabel;

        private final ConstraintLayout mExpandableLayout;
        /**
         * Set per bind from the adapter's listener; while null, onClick ignores every click.
         */
        private ContactListItemClickListener mListener;

        private String mPhoneNumber;
        private ContactView mContactView;

        /**
         * Index into the contact's phone numbers that the call button dials; kept in step with the
         * entry on bind and on each next-number click.
         */
        private int mPhoneNumberPosition;

        /**
         * Adapter position captured at bind time and used for notifyItemChanged; it is only
         * refreshed when this holder is bound again.
         */
        private int mPosition;

        public ContactViewHolder(View itemView) {
            super(itemView);

            mLabel = itemView.findViewById(R.id.contact_label);
            mDisplayNameTextView = itemView.findViewById(R.id.display_name_textview);

            mExpandableLayout = itemView.findViewById(R.id.expandable_layout);
            mPhoneNumberTextView = mExpandableLayout.findViewById(R.id.contact_number_textview);
            mPhoneNumberTypeTextView = mExpandableLayout.findViewById(R.id.contact_number_type_textview);
            mCallButton = mExpandableLayout.findViewById(R.id.contact_call_button);
            mInfoButton = mExpandableLayout.findViewById(R.id.contact_info_button);
            mPhoneNumberNextButton = mExpandableLayout.findViewById(R.id.phone_number_next_button);

            mCallButton.setOnClickListener(this);
            mInfoButton.setOnClickListener(this);
            mPhoneNumberNextButton.setOnClickListener(this);

            // The row itself shares this click handler; its branch is chosen by matching the root
            // view's id.
            itemView.setOnClickListener(this);

            mPhoneNumberPosition = 0;
        }

        public void setListener(ContactListItemClickListener listener) {
            this.mListener = listener;
        }

        /**
         * Reads the selected number index from the entry, so the shown number is the one picked
         * before the row was recycled.
         */
        public void setContactView(ContactView contactView) {
            this.mContactView = contactView;
            mPhoneNumber = mContactView.getContact().getPhone(mContactView.getSelectedPhoneNumberPosition());
            mPhoneNumberTypeTextView.setText(mContactView.getContact().getPhoneTypeString(mContactView.getSelectedPhoneNumberPosition()));
            mPhoneNumberTextView.setText(mPhoneNumber);
            mDisplayNameTextView.setText(mContactView.getDisplayName());

            // The info button is hidden when there is no lookup URI, so a visible info button
            // always has a URI to pass to the listener.
            if (mContactView.getContact().getLookupUri() != null)
                mInfoButton.setVisibility(View.VISIBLE);
            else
                mInfoButton.setVisibility(View.GONE);

            if (mContactView.getContact().isContactRemote() || mContactView.getContact().isContactSpeedDial()) {
                mLabel.setImageResource(R.drawable.ic_sip_white_24dp);
            } else {
                mLabel.setImageResource(R.drawable.ic_person_green_24);
            }

            mPhoneNumberPosition = mContactView.getSelectedPhoneNumberPosition();

            // Cycling only makes sense with two or more numbers, so the next button is hidden
            // otherwise.
            if (mContactView.getContact().getContactPhoneCount() > 1) {
                mPhoneNumberNextButton.setVisibility(View.VISIBLE);
            } else {
                mPhoneNumberNextButton.setVisibility(View.GONE);
            }
        }

        public void showActions(boolean visible) {
            mExpandableLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            // The check comes before the id test, so without a listener even expanding a row and
            // switching numbers do nothing.
            if (mListener == null) {
                XLogger.d(TAG + "::onClick", "mListener does not exists!");
                return;
            }
            if (id == R.id.contact_call_button) {
                mContactView.getSelectedPhoneNumberPosition();
                // Dials using the holder's stored index, which bind and the next button keep equal
                // to the entry's selection.
                String phoneNumber = mContactView.getContact().getPhone(mPhoneNumberPosition);
                XLogger.d(TAG+"::onClick", "try calling number: " + phoneNumber);
                mListener.onContactItemCallButtonClicked(phoneNumber);
            } else if (id == R.id.contact_info_button) {
                mListener.onContactItemInfoButtonClicked(mContactView.getContact().getLookupUri());
            } else if (id == R.id.phone_number_next_button){
                XLogger.d("ContactViewHolder::onClick", "click next button");
                if (mContactView.getContact().getContactPhoneCount() > 1) {
                    // The entry decides how the index advances; the holder then stores the new
                    // index, updates both text views at once and requests a rebind.
                    mContactView.nextSelectedPhoneNumberPosition();
                    int position = mContactView.getSelectedPhoneNumberPosition();
                    mPhoneNumberPosition = position;
                    mContactView.setSelectedPhoneNumber(position);
                    mPhoneNumberTypeTextView.setText(mContactView.getContact().getPhoneTypeString(mPhoneNumberPosition));
                    mPhoneNumberTextView.setText(mContactView.getContact().getPhone(mPhoneNumberPosition));
                    // The ContactView is passed as the payload, but onBindViewHolder here uses the
                    // two-argument form, so the whole row is rebound.
                    notifyItemChanged(mPosition, mContactView);
                }
            } else if (id == R.id.contact_item_root_layout) {
                XLogger.d("ContactViewHolder::onClick", "click root");
                // Flips the expansion flag on the entry; the rebind then calls showActions with
                // the new value.
                mContactView.setVisibility(!mContactView.isVisible());
                notifyItemChanged(mPosition, mContactView);
            }
            XLogger.d("ContactViewHolder::onClick", "call Item");
        }

        public void setPosition(int position) {
            this.mPosition = position;
        }
    }

    /**
     * Header rows only show text, which comes from the header entry's display name.
     */
    public class ContactHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView mContactHeaderTextView;

        public ContactHeaderViewHolder(View itemView) {
            super(itemView);
            mContactHeaderTextView = itemView.findViewById(R.id.contact_header_textview);
        }

        public void setHeader(String header) {
            mContactHeaderTextView.setText(header);
        }
    }
}
