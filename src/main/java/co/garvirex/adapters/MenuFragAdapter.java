/*
 * Pages a list of JSON menus, one Fragment_Home per entry, handing each fragment its "menu_id" and
 * "menu_name" as arguments. Tab titles come from "menu_name", with "mnd" shown as "Menu of The
 * Day".
 */
package co.garvirex.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import co.garvirex.fragments.Fragment_Home;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragAdapter extends FragmentPagerAdapter {

    Context mContext;
    /**
     * Static, so every instance shares the list: building a new adapter replaces the data seen by
     * any older one.
     */
    static List<JSONObject> mData;
    LayoutInflater mLayoutInflater;
    private List<String> tabTitles = new ArrayList<>();
    private String[] tabTitleser;
    Fragment_Home fragment;

    public MenuFragAdapter(FragmentManager fm, Context context, List<JSONObject> mData) {
        super(fm);

        this.mData = mData;
        this.mContext = context;

        // tabTitles gets one title per entry in list order; getPageTitle recomputes titles from
        // mData rather than reading this list.
        for (int i=0; i<this.mData.size() ; i++) {
            if (this.mData.get(i).optString("menu_name").equals("mnd")) {
                tabTitles.add(i, "Menu of The Day");
            } else {
                tabTitles.add( i, this.mData.get(i).optString("menu_name"));
            }
        }

        mLayoutInflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "not found";
        try {
             // getString throws when "menu_name" is missing, leaving the title "not found".
             if (mData.get(position).getString("menu_name").equals("mnd")) {
                title = "Menu of The Day";
            } else {
                title = mData.get(position).getString("menu_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet; the
        // field keeps just the most recent one.
        fragment = new Fragment_Home();
        Bundle data = new Bundle();
        data.putString("menu_id", mData.get(position).optString("menu_id"));
        data.putString("menu_name", mData.get(position).optString("menu_name"));
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public int getCount() {       return mData.size(); }
}
