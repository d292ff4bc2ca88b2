package com.melbeno.call.reocrder.recording.calls.free.adapters;

import android.support.v4.app.f;
import android.support.v4.app.k;
import android.support.v4.app.o;

import com.melbeno.call.reocrder.recording.calls.free.fragments.CallLogFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.FavouriteFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.IncomingFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.OutgoingFragment;

public class TabPagerAdapter extends o {

    public TabPagerAdapter(k fm) {
        super(fm);
    }

    /**
     * Positions 0 to 3 map to call log, incoming, outgoing and favourites.
     */
    @Override
    public f a(int index) {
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

        // Any other index gives null. b returns 4, which keeps indexes within the four cases.
        return null;
    }

    @Override
    public int b() {
        return 4;
    }

}
