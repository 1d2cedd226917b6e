/*
 * Shows a list of JSON table records as tappable rows in a RecyclerView, each with its number from
 * "tb_nr" and a free or busy state from "busy". onBindViewHolder fills a row, then onClickTable
 * puts a touch listener on the table image. Pressing bounces the image; lifting either reports the
 * bound position to the OnTableListener given at construction or, for a busy table, shows a toast.
 */
package co.garvirex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;
import co.garvirex.fragments.Fragment_Tables;
import co.garvirex.items.MyCustomBounceInterpolator;
import co.garvirex.items.Utils;

import java.util.List;

import org.json.JSONObject;

public class Adapter_Tables extends RecyclerView.Adapter<Adapter_Tables.ViewHolder> {

    /**
     * The caller's list itself is kept, not a copy, so edits to that list change what later binds
     * show.
     */
    public final List<JSONObject> mValues;
    /**
     * The context is read from GarviRex.getContext() once, when the adapter is built. mInflater
     * comes from it, but rows are inflated with the parent's context.
     */
    Context mContext = GarviRex.getContext();
    LayoutInflater mInflater;
    Fragment_Tables.OnTableListener mListener;
    int pos;

    public Adapter_Tables(List<JSONObject> mData, Fragment_Tables.OnTableListener listener) {

        mValues = mData ;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent's context and attachToRoot false lets the RecyclerView add the
        // row itself with the parent's layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_table, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        if (mValues != null) {
            holder.mTableName.setText(mValues.get(position).optString("tb_nr"));

            // Only "0" and "1" are handled; optString gives an empty string for a missing key, so
            // such a row gets its number but no hint, icon or listener, and a reused holder keeps
            // those from its previous row.
            if (mValues.get(position).optString("busy").equals("0")) {
                holder.mTableHint.setText("available");
                holder.mTableView.setImageResource(R.drawable.ic_tb_av);
                onClickTable(holder, position, true);
            }

            else if (mValues.get(position).optString("busy").equals("1")) {
                holder.mTableHint.setText("busy");
                holder.mTableView.setImageResource(R.drawable.ic_tb_bu);
                onClickTable(holder, position, false);
            }

        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mTableView;
        public final TextView mTableName;
        public final TextView mTableHint;
        public RelativeLayout mContainer;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);

            mView = view;
            mTableView = (ImageView) view.findViewById(R.id.tb_it_tbview);
            mTableName =  (TextView) view.findViewById(R.id.tb_it_tbname);
            mTableHint = (TextView) view.findViewById(R.id.tb_it_tbhint);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTableName.getText() + "'";
        }
    }

    private void onClickTable(final ViewHolder holder, final int position, final boolean can) {
        // Setting a listener replaces the one left from the row this holder showed before, so each
        // bind ties the touch to the current position and state.
        holder.mTableView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        Animation anim = AnimationUtils.loadAnimation(GarviRex.getContext(), R.anim.button_bounce);
                        anim.setInterpolator(new MyCustomBounceInterpolator());
                        holder.mTableView.startAnimation(anim);
                        break;
                    // ACTION_UP goes to the view that got ACTION_DOWN even if the finger ends
                    // outside it, so sliding off the image still selects; ACTION_CANCEL falls to
                    // default and does nothing.
                    case MotionEvent.ACTION_UP:
                        if (can) {
                            // The first argument is always null; only the position captured at
                            // bind time identifies the table.
                            mListener.onTableListener(null, position);
                        } else {
                            Utils.showToast("Table is busy");
                        }

                        break;
                    default:

                        break;
                }
                // Returning true for every event keeps the whole gesture on this view, so no click
                // listener on the image would fire.
                return true;
            }
        });
    }
}
