/*
 * Supplies the three tabs of the main screen to a ViewPager2 and tracks which tab is selected.
 * Position 0 creates a DialerFragment, 1 a ContactsFragment and any other position a
 * CallLogFragment. setCurrentPage turns a tab id into a Page through the enum's lookup map, and
 * isPageVisible compares against that stored Page.
 */
package com.dortevo.xclsoftphone.ui.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dortevo.xclsoftphone.presentation.ui.CallLogFragment;
import com.dortevo.xclsoftphone.presentation.ui.ContactsFragment;
import com.dortevo.xclsoftphone.presentation.ui.DialerFragment;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.HashMap;
import java.util.Map;

public class MainPagerAdapter extends FragmentStateAdapter {
    private static final String TAG = "MainPagerAdapter";
    private final int PAGE_COUNT = 3;
    /**
     * Starts as DIALER. It becomes null if setCurrentPage gets an id other than 0, 1 or 2, and
     * isPageVisible then returns false for every page.
     */
    private Page currentPage = Page.DIALER;

    public MainPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    public void setCurrentPage(int id) {
        this.currentPage = Page.getById(id);
        XLogger.d(TAG + "::setCurrentPage", "selectedPage is " + this.currentPage);
    }

    public boolean isPageVisible(Page page) {
        if(currentPage == null)
            return false;
        if(currentPage == page) {
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions match the Page ids, so the same index given to createFragment and
        // setCurrentPage refers to the same tab.
        if(position == 0)
            return new DialerFragment();
        else if(position == 1)
            return new ContactsFragment();
        else
            return new CallLogFragment();
    }

    @Override
    public int getItemCount() {
        return PAGE_COUNT;
    }

    public enum Page {
        DIALER(0), CONTACTS(1), CALL_HISTORY(2);

        /**
         * Filled once in the static block from values(), so getById is a single map lookup; an
         * unknown id gives null.
         */
        private static final Map<Integer, Page> BY_ID = new HashMap<>();

        static {
            for (Page e : values()) {
                BY_ID.put(e.id, e);
            }
        }

        private final int id;
        Page(int id) {
            XLogger.d("MainPagerAdapter::Page", "id: " + id);
            this.id = id;
        }
        public static Page getById(int id) { return BY_ID.get(id); }
    }
}
