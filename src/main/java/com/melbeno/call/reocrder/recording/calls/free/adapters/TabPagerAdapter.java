/*
 * Supplies the four tabs of a view pager: call log at index 0, incoming at 1, outgoing at 2 and
 * favourites at 3. The pager asks getItem for a fragment only when it has none for that position.
 */
package com.melbeno.call.reocrder.recording.calls.free.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melbeno.call.reocrder.recording.calls.free.fragments.CallLogFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.FavouriteFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.IncomingFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.OutgoingFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        // Each case builds a new fragment. FragmentPagerAdapter keeps the fragment it gets in the
        // FragmentManager and reuses it for that position.
        switch (index) {
            case 0: {
                return new CallLogFragment();
            }
            case 1: {
                return new IncomingFragment();
            }
            case 2: {
                return new OutgoingFragment();
            }
            case 3: {
                return new FavouriteFragment();
            }

        }

        // Any other index gives null. getCount returns 4, which keeps indexes within the four cases.
        return null;
    }

    @Override
    public int getCount() {
        return 4;
    }

}
