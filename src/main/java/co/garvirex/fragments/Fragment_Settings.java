/*
 * Shows a settings screen as a vertical list of section headers and rows, and opens a sub-screen
 * or a share chooser when a row reports a tap. The "type" argument sets the launch context. With
 * "explore", UI_STATE changes go to MainActivity and child screens go into nearby_fragcontainer
 * through the activity's fragment manager; any other value writes Fragment_MainMenu_Down.UI_STATE
 * and uses mainup_container. onAttach builds the row listener before onCreateView hands it to the
 * adapter, an order Android's fragment lifecycle guarantees. The back button undoes the UI_STATE
 * change and the status bar styling, then pops this fragment.
 */
package co.garvirex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import co.garvirex.MainActivity;
import co.garvirex.R;
import co.garvirex.adapters.Adapter_Settings;
import co.garvirex.items.MyCustomBounceInterpolator;

import java.util.ArrayList;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Fragment_Settings extends Fragment {

    View view;
    RecyclerView mList;
    JSONObject item;
    ArrayList<JSONObject> mData;
    Adapter_Settings mAdap;
    OnListItemListener mListener;

    /**
     * Holds the "type" argument, or "" when there is no argument or it is empty. Every branch
     * below calls equals on it, so it has to stay non-null.
     */
    String launch_type = "";
    ImageView btn_back;
    ImageView statusbar;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_settings, null);


        // A bundle without a "type" key leaves launch_type at its initial ""; a non-empty value
        // such as "explore" is copied as is.
        Bundle bnd = this.getArguments();
        if (bnd != null)
        {
            if (bnd.getString("type") != null)
            {
                if (!bnd.getString("type").equals(""))
                {
                    launch_type = bnd.getString("type");
                }
                else
                {
                    launch_type = "";
                }
            }
        }
        else
        {
            launch_type = "";
        }

        // Records that settings is showing in whichever UI_STATE the launch context owns; the back
        // button later restores the matching value.
        if (launch_type.equals("explore"))
        {
            MainActivity.UI_STATE = "mExpsettings";
        }
        else
        {
            Fragment_MainMenu_Down.UI_STATE = "msettings";
        }

        statusbar = (ImageView) view.findViewById(R.id.se_statusbar);
        // API 23 and up gets a light background with dark status bar icons, which the light status
        // bar flag only supports from that level. Older versions use a separate status bar colour
        // instead.
        if (Build.VERSION.SDK_INT < 23) {
            statusbar.setBackgroundResource(R.color.prem_statusbar);
        }
        else if (Build.VERSION.SDK_INT >= 23)
        {
            statusbar.setBackgroundResource(R.color.light_fa);
            setLightStatusBar(getActivity().getWindow().getDecorView(), getActivity());
        }

        mList = (RecyclerView) view.findViewById(R.id.se_mainlist);
        mData = new ArrayList<JSONObject>();
        // mListener was already built in onAttach, which Android calls before onCreateView, so the
        // adapter receives a working listener rather than null.
        mAdap = new Adapter_Settings(mData, mListener);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mList.setAdapter(mAdap);
        // Adds the overscroll bounce effect from the overscroll decorator library to the vertical
        // list.
        OverScrollDecoratorHelper.setUpOverScroll(mList, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        btn_back = (ImageView) view.findViewById(R.id.itsea_backbtn);
        // Returning true claims the whole gesture, so the button acts on the raw ACTION_DOWN and
        // ACTION_UP events rather than on a click.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Loads a new animation on each press and swaps in the custom bounce
                        // interpolator before starting it.
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.button_bounce);
                        MyCustomBounceInterpolator interpolator = new MyCustomBounceInterpolator();
                        anim.setInterpolator(interpolator);
                        btn_back.startAnimation(anim);
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    {
                        // Restores the state that was replaced when this screen opened:
                        // "mExpsettings" goes back to "mnrb" and "msettings" goes back to "mmenu".
                        if (launch_type.equals("explore"))
                        {
                            MainActivity.UI_STATE = "mnrb";
                        }
                        else
                        {
                            Fragment_MainMenu_Down.UI_STATE = "mmenu";
                        }

                        // Removes the most recent back stack entry of the fragment manager this
                        // fragment belongs to.
                        getFragmentManager().popBackStack();

                        // Only the non-explore path clears the light status bar flag set in
                        // onCreateView; the explore path leaves it set.
                        if (!launch_type.equals("explore")) {
                            setStatusbar();
                        }


                    }
                    break;
                }
                return true;
            }
        });


        // Entries 0, 2, 6 and 8 are section headers, the rest are list items
        for (int i = 0; i < 13; i++)
        {
            // Each row object holds only its "type" key. With i from 0 to 12 this gives 13 rows: 4
            // category rows and 9 item rows.
            item = new JSONObject();
            try
            {
                if (i == 0 || i == 2 || i == 6 || i == 8) {
                    item.put("type", "category");
                    mData.add(item);
                }
                else {
                    item.put("type", "item");
                    mData.add(item);
                }
            }
            catch (JSONException e)
            {
                // A failed put only skips that row, because add comes after put inside the same
                // try.
                e.printStackTrace();
            }
        }

        // The rows were added after setAdapter, so the adapter has to be told the data set changed
        // before it draws them.
        mAdap.notifyDataSetChanged();





        return view;
    }

    /**
     * Clears only the light status bar bit and keeps every other system UI flag. ANDing with the
     * bit's complement drops that bit whatever else is set.
     */
    private void setStatusbar() {
        if (Build.VERSION.SDK_INT >= 21) {
            int flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Callback the adapter calls for a tapped row. type picks the action, and url and title are
     * only read for "webview".
     */
    public interface OnListItemListener
    {
        void onListItemListener(String type, String url, String title);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Built on every attach and replaced on reattach. launch_type is read when a row is
        // tapped, not here, so it reflects the value onCreateView stored.
        mListener = new OnListItemListener()
        {
            @Override
            public void onListItemListener(String type, String url, String title)
            {
                // Each screen case passes launch_type on as the new fragment's "type" argument. It
                // adds that fragment on top with add, not replace, so this view stays underneath,
                // and addToBackStack lets back return here. A type matching none of the cases does
                // nothing.
                if (type.equals("webview"))
                {
                    Fragment_WebView frag = new Fragment_WebView();
                    Bundle bnd = new Bundle();
                    bnd.putString("data", url);
                    bnd.putString("title", title);

                    if (launch_type != null)
                    {
                        bnd.putString("type", launch_type);
                    }
                    else
                    {
                        bnd.putString("type", "");
                    }

                    frag.setArguments(bnd);

                    if (launch_type.equals("explore"))
                    {
                        // Explore screens live in the activity's nearby_fragcontainer, so the
                        // activity's fragment manager is used instead of this fragment's own.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nearby_fragcontainer, frag).addToBackStack(null).commit();
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().add(R.id.mainup_container, frag).addToBackStack(null).commit();
                    }
                }
                else if (type.equals("invite"))
                {
                    // Sends the share text string through a system chooser titled "Share with";
                    // any app that accepts plain text can take it.
                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                    waIntent.setType("text/plain");
                    String text = getString(R.string.txt_sharetext);

                    waIntent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(Intent.createChooser(waIntent, "Share with"));
                }
                else if (type.equals("libraries"))
                {
                    Fragment_Licenses frag = new Fragment_Licenses();
                    Bundle bnd =  new Bundle();
                    if (launch_type != null)
                    {
                        bnd.putString("type", launch_type);
                    }
                    else
                    {
                        bnd.putString("type", "");
                    }
                    frag.setArguments(bnd);

                    if (launch_type.equals("explore"))
                    {
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nearby_fragcontainer, frag).addToBackStack(null).commit();
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().add(R.id.mainup_container, frag).addToBackStack(null).commit();
                    }
                }
                else if (type.equals("about"))
                {
                    Fragment_AboutGarvirex frag = new Fragment_AboutGarvirex();
                    Bundle bnd =  new Bundle();
                    if (launch_type != null)
                    {
                        bnd.putString("type", launch_type);
                    }
                    else
                    {
                        bnd.putString("type", "");
                    }
                    frag.setArguments(bnd);

                    if (launch_type.equals("explore"))
                    {
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nearby_fragcontainer, frag).addToBackStack(null).commit();
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().add(R.id.mainup_container, frag).addToBackStack(null).commit();
                    }
                }
                else if (type.equals("paymentme"))
                {
                    Fragment_PaymentMethod frag = new Fragment_PaymentMethod();
                    Bundle bnd =  new Bundle();
                    if (launch_type != null)
                    {
                        bnd.putString("type", launch_type);
                    }
                    else
                    {
                        bnd.putString("type", "");
                    }
                    frag.setArguments(bnd);

                    if (launch_type.equals("explore"))
                    {
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.nearby_fragcontainer, frag).addToBackStack(null).commit();
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().add(R.id.mainup_container, frag).addToBackStack(null).commit();
                    }
                }
            }
        };
    }

    /**
     * Sets the light status bar flag so the status bar icons draw dark, and makes the status bar
     * colour transparent. Below API 23 it does nothing.
     */
    private void setLightStatusBar(View view, Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = view.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
