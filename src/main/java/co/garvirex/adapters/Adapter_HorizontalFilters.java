/*
 * Binds each string of mValues to an item_filter row and, on a click, passes that row's string to
 * the OnFilterListener given at construction. The constructor keeps the caller's list itself, so
 * later changes to it show once the caller notifies the adapter.
 */
package co.garvirex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.garvirex.R;
import co.garvirex.fragments.Fragment_Nearby;

import java.util.ArrayList;

/**
 * Horizontal row of filter names. A tap hands the tapped name to the filter listener.
 */
public class Adapter_HorizontalFilters extends RecyclerView.Adapter<Adapter_HorizontalFilters.ViewHolder> {

    private final ArrayList<String> mValues;
    Fragment_Nearby.OnFilterListener mListener;

    public Adapter_HorizontalFilters(ArrayList<String> items, Fragment_Nearby.OnFilterListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mName.setText(mValues.get(position));
        holder.mName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at bind time, so the
                // name still matches after rows move.
                mListener.onFilterListener(mValues.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.itfilter_name);
        }
    }
}
