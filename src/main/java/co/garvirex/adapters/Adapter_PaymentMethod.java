/*
 * Shows a list of saved payment cards followed by one footer row, and masks the card number and
 * CVV before they are displayed. The adapter reports one position beyond the card list, and
 * getItemViewType marks that last position as the footer. onCreateViewHolder inflates a layout for
 * each type, and onBindViewHolder fills only the card rows. Touching a card row highlights it, and
 * lifting the finger hands that row's GarviRexCard to the listener given at construction.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.fragments.Fragment_PaymentMethod;
import co.garvirex.items.GarviRexCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Adapter_PaymentMethod extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //Adapter Context
    Context mContext;

    //Adapter LayoutInflater for Views
    LayoutInflater mInflater;

    // Adapter ArrayList
    private final List<GarviRexCard> mValues;

    // Listener for interaction
    Fragment_PaymentMethod.OnListFragmentInteractionListener mListener;

    // Customizable data
    private ArrayList<JSONObject> mCustomizableData;

    //View types of different list items
    public final int VIEW_ITEM = 0, VIEW_FOOTER = 1;

    //Button confirm selection
    TextView button_cancel, button_done;

    //Main Class
    GarviRex mCard;

    /**
     * The card list is stored as the given reference, not copied, so later edits the caller makes
     * to that list change the rows this adapter reports.
     */
    public Adapter_PaymentMethod (List<GarviRexCard> data, Fragment_PaymentMethod.OnListFragmentInteractionListener listener) {
        mContext = GarviRex.getContext();
        mValues = data;
        mListener = listener;
        mCustomizableData = new ArrayList<JSONObject>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getItemViewType(int position) {
        // With three cards, positions 0 to 2 get the superclass default type 0, which equals
        // VIEW_ITEM, and position 3 is the footer.
        return position == mValues.size() ? VIEW_FOOTER : super.getItemViewType(position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu_footer, parent, false);
            holder = new ViewHolderFooter(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_paymentme_card, parent, false);
            holder = new ViewHolderItem(view);
        }
        return holder;
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder mHolder, final int position) {

        // Footer positions fail this test and are left unbound, because the footer layout has
        // nothing to fill.
        if (position < mValues.size()) {

            final ViewHolderItem holder = (ViewHolderItem) mHolder;

            holder.mCardIcon.setImageResource(mValues.get(position).getCardImg());

            String crd = mValues.get(position).getCardNr();

            char[] charArr = crd.toCharArray();

            // Every character except the last four becomes a dot, so a 16-digit number shows 12
            // dots and then its last four digits. For a number of four characters or fewer the
            // loop bound is zero or negative, so the number is shown as it is.
            for(int i=0; i<(charArr.length-4); i++)
            {
                charArr[i] = '\u2022';  //dot character
            }
            String maskedCardNr = new String(charArr);

            holder.mCountry.setText(mValues.get(position).getCountry());
            // The view held as mZip receives the cardholder name.
            holder.mZip.setText(mValues.get(position).getCardholderName());
            holder.mCardnr.setText(maskedCardNr);
            // replaceAll treats "." as a regex that matches any single character, so a three-digit
            // CVV becomes three dots; a null CVV is passed on as null.
            holder.mCvv.setText(mValues.get(position).getCvv() == null ? null : mValues.get(position).getCvv().replaceAll(".", "\u2022"));
            holder.mExp.setText(mValues.get(position).getExpMonth() + "/" + mValues.get(position).getExpYear());

            // CLICK LISTENER FOR ITEM
            holder.view_container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch (View view, MotionEvent ev){
                    // Returning true consumes every touch. Pressing highlights the row, lifting
                    // reports the card and clears the highlight, and a cancelled gesture only
                    // clears it. The reported card is read at the position captured when this row
                    // was bound.
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            holder.view_container.setBackgroundResource(R.drawable.listitem_selected);
                            break;

                        case MotionEvent.ACTION_UP:
                            mListener.onListInteraction(mValues.get(position));
                            holder.view_container.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            holder.view_container.setBackgroundResource(R.drawable.listitem_unselected);
                            break;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows, an empty list gives only the footer, and three cards give
        // four rows. The footer position therefore always equals mValues.size(), which matches
        // getItemViewType.
        return mValues == null ? 0 : mValues.size() == 0 ? 1 : mValues.size() + 1;
    }

    public static class ViewHolderFooter extends RecyclerView.ViewHolder {
        public ViewHolderFooter(View view) {
            super(view);
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        public final View mView;
        public JSONObject mItem;
        public final RelativeLayout view_container;
        public final TextView mCountry,mZip,mCardnr,mCvv,mExp;
        public final ImageView mCardIcon;
        LinearLayout mContainer;

        public ViewHolderItem(View view) {
            super(view);
            mView = view;
            view_container = (RelativeLayout) view.findViewById(R.id.ipaycard_container);
            mCountry = (TextView) view.findViewById(R.id.ipaycard_country);
            mZip = (TextView) view.findViewById(R.id.ipaycard_zip);
            mCardnr = (TextView) view.findViewById(R.id.ipaycard_cardnr);
            mCvv = (TextView) view.findViewById(R.id.ipaycard_cvv);
            mExp = (TextView) view.findViewById(R.id.ipaycard_exp);
            mCardIcon = (ImageView) view.findViewById(R.id.ipaycard_mainimg);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCountry.getText() + "'";
        }
    }



}
