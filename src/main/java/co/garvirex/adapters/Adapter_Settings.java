/*
 * Builds a fixed settings screen whose rows are hard-coded by position and not read from the data
 * list. getItemViewType maps positions 0, 2, 6 and 8 to category headers, 9 to a switch row, 13 to
 * the footer and the rest to plain items. onCreateViewHolder inflates a layout for each type, and
 * onBindViewHolder casts the holder to the class its position must have and fills it. Plain item
 * rows forward a tap to the listener as an action string, a URL or empty value, and a title. The
 * switch row stores a translate setting in preferences through Utils.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.customviews.MySwitch;
import co.garvirex.fragments.Fragment_Settings;
import co.garvirex.items.Utils;

import java.util.List;

import org.json.JSONObject;

public class Adapter_Settings extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //Adapter Context
    Context mContext;

    //Adapter LayoutInflater for Views
    LayoutInflater mInflater;

    // Adapter ArrayList
    public final List<JSONObject> mValues;

    // Listener for interaction
    Fragment_Settings.OnListItemListener mListener;

    //View types of different list items
    public final int VIEW_CATEGORY = 1, VIEW_ITEM = 2, VIEW_SWITCH = 3, VIEW_FOOTER = 4;

    int pos;

    /**
     * Only the size of mData is ever used. getItemCount adds one to it, so a list of 13 entries
     * yields exactly rows 0 to 13, which are the rows getItemViewType and onBindViewHolder handle.
     */
    public Adapter_Settings(List<JSONObject> mData, Fragment_Settings.OnListItemListener listener) {
        mContext = GarviRex.getContext();
        mValues = mData;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // CHOOSE A VIEW TYPE DEPENDING ON POSITION
    @Override
    public int getItemViewType(int position) {
        // Any position not listed below, including positions past 13, falls back to a plain item
        // row.
        int vw = VIEW_ITEM;
        // These indices must match the branches of onBindViewHolder, which casts to
        // ViewHolderCategory at exactly these positions. Moving a header in one place but not the
        // other throws a ClassCastException at bind time.
        if (position == 0 || position == 2 || position == 6 || position == 8) {
            vw = VIEW_CATEGORY;
        }
        else if (position == 9) {
            vw = VIEW_SWITCH;
        }
        else if (position == 13) {
            vw = VIEW_FOOTER;
        }
        return vw;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;
        // Each view type gets its own holder class, and VIEW_ITEM or any unknown type falls
        // through to the single-line item layout.
        if (viewType == VIEW_CATEGORY) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_se_category, parent, false);
            holder = new Adapter_Settings.ViewHolderCategory(view);
        } else if (viewType == VIEW_SWITCH) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_se_switch, parent, false);
            holder = new Adapter_Settings.ViewHolderItemSwitch(view);
        } else if (viewType == VIEW_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_se_footer, parent, false);
            holder = new Adapter_Settings.ViewHolderFooter(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_se_single, parent, false);
            holder = new Adapter_Settings.ViewHolderItem(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Each branch binds one fixed row and casts the holder to the class that getItemViewType
        // chose for that position. Positions above 13 match no branch and keep the layout's
        // default content.
        if (position == 0) {

            final ViewHolderCategory cat_holder = (ViewHolderCategory) holder;
            cat_holder.mCategory.setText(R.string.txt_invite);

        } else if (position == 1) {

            // Row 1 sends the action "invite" with an empty URL and the invite title.
            final ViewHolderItem itse_holder = (ViewHolderItem) holder;
            itse_holder.mItemName.setText(R.string.txt_invitefriends);

            // Every item listener follows one pattern. Pressing highlights the container, lifting
            // calls the listener and clears the highlight, and cancelling only clears it.
            // Returning true consumes the whole gesture, so the view's own touch handling never
            // runs.
            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                        break;
                        case MotionEvent.ACTION_UP:
                            mListener.onListItemListener("invite", "", mContext.getString(R.string.txt_invitefriends));
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                        break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                        break;
                    }
                    return true;
                }
            });

        } else if (position == 2) {
            final Adapter_Settings.ViewHolderCategory cat_holder = (Adapter_Settings.ViewHolderCategory) holder;
            cat_holder.mCategory.setText(R.string.txt_support);

        } else if (position == 3) {

            // Rows 3 to 5 share the "webview" action and differ only in the Utils URL constant and
            // the title they pass, so the listener can tell them apart only by those two
            // arguments.
            final ViewHolderItem itse_holder = (Adapter_Settings.ViewHolderItem) holder;
            itse_holder.mItemName.setText(R.string.txt_termsandcond);

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                           mListener.onListItemListener("webview", Utils.URL_TERMS,mContext.getString(R.string.txt_termsandcond));
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });

        } else if (position == 4) {
            final Adapter_Settings.ViewHolderItem itse_holder = (Adapter_Settings.ViewHolderItem) holder;
            // Row 4 passes URL_PRIVACY together with the privacy policy title.
            itse_holder.mItemName.setText(R.string.txt_privacypolicy);

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            mListener.onListItemListener("webview", Utils.URL_PRIVACY,mContext.getString(R.string.txt_privacypolicy));
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });



        }  else if (position == 5) {
            // Row 5 is the last support row and passes URL_HELP with the help center title.
            final Adapter_Settings.ViewHolderItem itse_holder = (Adapter_Settings.ViewHolderItem) holder;
            itse_holder.mItemName.setText(R.string.txt_helpcenter);

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            mListener.onListItemListener("webview", Utils.URL_HELP,mContext.getString(R.string.txt_helpcenter));
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });

        } else if (position == 6) {
            // Category rows get no touch listener, only their heading text.
            final Adapter_Settings.ViewHolderCategory cat_holder = (Adapter_Settings.ViewHolderCategory) holder;
            cat_holder.mCategory.setText(R.string.txt_payment);

        } else if (position == 7) {

            final Adapter_Settings.ViewHolderItem itse_holder = (Adapter_Settings.ViewHolderItem) holder;
            itse_holder.mItemName.setText(R.string.txt_paymentbtn);

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            // The payment row passes single spaces as URL and title, where the
                            // other rows pass empty strings or real values.
                            mListener.onListItemListener("paymentme", " "," ");
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });


        } else if (position == 8) {
            final Adapter_Settings.ViewHolderCategory cat_holder = (Adapter_Settings.ViewHolderCategory) holder;
            // This header opens the last section, rows 9 to 12, which sits ahead of the footer at
            // 13.
            cat_holder.mCategory.setText(R.string.txt_about);

        } else if (position == 9) {

            // Row 9 is the only position typed VIEW_SWITCH, so only here is the holder a
            // ViewHolderItemSwitch.
            final Adapter_Settings.ViewHolderItemSwitch itse_holder = (Adapter_Settings.ViewHolderItemSwitch) holder;
            itse_holder.mItemName.setText(R.string.txt_translate);

            // The switch is checked only when the stored value equals VAL_SET_TRANSLATE_ON, and
            // any other stored value shows it off. The state is applied before this bind attaches
            // its own change listener.
            String translate = Utils.getStringFromPref(GarviRex.getContext(),Utils.VAR_SET_TRANSLATE);
            if(translate.equals(Utils.VAL_SET_TRANSLATE_ON)){
                itse_holder.mItemSwitch.setChecked(true);
            }else{
                itse_holder.mItemSwitch.setChecked(false);
            }

            // Turning the switch on stores VAL_SET_TRANSLATE_ON, and turning it off stores an
            // empty string, which the check above reads as off.
            itse_holder.mItemSwitch.setOnCheckedChangeListener(new MySwitch.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(MySwitch view, boolean isChecked) {
                    if (isChecked) {
                        Utils.storeInPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE, Utils.VAL_SET_TRANSLATE_ON);
                    } else if(!isChecked) {
                        Utils.storeInPref(GarviRex.getContext(), Utils.VAR_SET_TRANSLATE, "");
                    }
                }
            });

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            // A tap anywhere on the row flips the switch itself instead of calling
                            // mListener, so the row and the switch toggle the same checked state.
                            itse_holder.mItemSwitch.setChecked(!itse_holder.mItemSwitch.isChecked());
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });

        }  else if (position == 10) {
            final Adapter_Settings.ViewHolderItem itse_holder = (Adapter_Settings.ViewHolderItem) holder;
            itse_holder.mItemName.setText(R.string.txt_blog);

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Row 10 reuses the webview action with the blog URL and the blog
                            // title.
                            mListener.onListItemListener("webview", Utils.URL_BLOG,mContext.getString(R.string.txt_blog));
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });


        } else if (position == 11) {
            final Adapter_Settings.ViewHolderItem itse_holder = (Adapter_Settings.ViewHolderItem) holder;
            itse_holder.mItemName.setText(R.string.txt_opensource);

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Row 11 passes the se_lic string as its title, not the txt_opensource
                            // text shown on the row.
                            mListener.onListItemListener("libraries", "", mContext.getString(R.string.se_lic));
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });


        } else if (position == 12) {
            final Adapter_Settings.ViewHolderItem itse_holder = (Adapter_Settings.ViewHolderItem) holder;
            itse_holder.mItemName.setText(R.string.txt_aboutinsuit);

            itse_holder.mContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            // The about row passes an empty URL and an empty title, so the action
                            // string alone identifies it.
                            mListener.onListItemListener("about", "", "");
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            itse_holder.mContainer.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });

        }  else if (position == 13) {
            // The footer needs no data, so this cast only checks that position 13 received a
            // ViewHolderFooter.
            final ViewHolderFooter footer = (ViewHolderFooter) holder;
        }
    }


    @Override
    public int getItemCount() {
        // The extra one is the footer slot: 13 entries give positions 0 to 13, with 13 as the
        // footer. A shorter list drops the last rows, starting with the footer.
        return mValues.size() + 1;
    }

    /**
     * Holds a section heading; binding sets only mCategory.
     */
    public static class ViewHolderCategory extends RecyclerView.ViewHolder {

        public final View mView;
        public RelativeLayout mContainer;
        public JSONObject mItem;
        public final TextView mCategory;

        public ViewHolderCategory(View view) {
            super(view);
            mView = view;
            mCategory = (TextView) view.findViewById(R.id.itse_cat_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCategory.getText() + "'";
        }
    }

    /**
     * Plain item rows take touches on mContainer, found by itse_container, and onBindViewHolder
     * uses it for both the highlight and the tap.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        public RelativeLayout mContainer;
        public final View mView;

        public final TextView mItemName;

        public JSONObject mItem;

        public ViewHolderItem(View view) {
            super(view);
            mView = view;
            mContainer = (RelativeLayout) view.findViewById(R.id.itse_container);
            mItemName = (TextView) view.findViewById(R.id.itse_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItemName.getText() + "'";
        }
    }

    /**
     * The switch row layout uses its own ids for the container, the name and the switch, so it
     * cannot be bound through ViewHolderItem.
     */
    public static class ViewHolderItemSwitch extends RecyclerView.ViewHolder {
        public RelativeLayout mContainer;
        public final View mView;

        public final TextView mItemName;
        public final MySwitch mItemSwitch;

        public JSONObject mItem;

        public ViewHolderItemSwitch(View view) {
            super(view);
            mView = view;
            mContainer = (RelativeLayout) view.findViewById(R.id.itse_scontainer);
            mItemName = (TextView) view.findViewById(R.id.itse_sname);
            mItemSwitch = (MySwitch) view.findViewById(R.id.itse_switch);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItemName.getText() + "'";
        }
    }

    /**
     * The footer holder only wraps its view and looks nothing up, because no row data is bound to
     * it.
     */
    public static class ViewHolderFooter extends RecyclerView.ViewHolder {
        public ViewHolderFooter(View view) {
            super(view);
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }
}
