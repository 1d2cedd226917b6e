/*
 * Pages seven suggestion fragments, each a new Fragment_SuggestionsItem built without arguments;
 * the list given to the constructor goes into a static field shared by every adapter.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import co.garvirex.GarviRex;
import co.garvirex.fragments.Fragment_SuggestionsItem;

import java.util.List;

import org.json.JSONObject;

public class SuggestionsFragmentAdapter extends FragmentPagerAdapter {

    Context mContext;
    static List<JSONObject> mData;
    LayoutInflater mLayoutInflater;
    Fragment_SuggestionsItem fragment;

    public SuggestionsFragmentAdapter(FragmentManager fm) {
        // Takes the context from GarviRex and passes no list, so mData becomes null.
        this(fm, GarviRex.getContext(), null);
    }

    public SuggestionsFragmentAdapter(FragmentManager fm, Context context, List<JSONObject> mData) {
        super(fm);

        this.mData = mData;
        this.mContext = context;

        mLayoutInflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public Fragment getItem(int position) {
        // The field keeps only the page created last.
        fragment = new Fragment_SuggestionsItem();
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed, whatever mData holds, even when it is null.
        return 7;
    }
}
