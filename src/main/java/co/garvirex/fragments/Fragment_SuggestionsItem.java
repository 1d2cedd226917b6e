/*
 * Inflates one suggestion card and exposes its title, description and thumbnail views through
 * static fields, so each new instance replaces the views the previous one exposed.
 * openConfirmDialog builds a confirm dialog with no title bar using the stored inflater, so
 * onCreateView has to run first. The dialog's done button starts a view intent for a geo URI.
 */
package co.garvirex.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import co.garvirex.GarviRex;
import co.garvirex.R;

import java.util.Locale;

public class Fragment_SuggestionsItem extends Fragment
{
    View view;
    public static TextView mPlaceTitle;
    public static TextView mPlaceDesc;
    public static TextView mPlaceLocation;
    public static ImageView mThumbnail;

    LayoutInflater mInflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.item_list_suggestions, null);

        // Kept for openConfirmDialog, which inflates the dialog layout later and would find it
        // null if called before this line has run.
        mInflater = inflater;

        mPlaceTitle = (TextView) view.findViewById(R.id.item_sg_name);
        mPlaceDesc = (TextView) view.findViewById(R.id.item_sg_desc);
        mThumbnail = (ImageView) view.findViewById(R.id.item_sg_img);

        return view;
    }

    private void hideButtons()
    {

    }

    private void addAboutDialog() {
    }

    private void openConfirmDialog()
    {
        final Dialog builder = new Dialog(getActivity());
        View dialog = mInflater.inflate(R.layout.util_confirmdialog, null);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialog);

        TextView message = (TextView) dialog.findViewById(R.id.confirmdialog_message);
        TextView done_btn = (TextView) dialog.findViewById(R.id.confirmdialog_donebtn);
        TextView cancel_btn = (TextView) dialog.findViewById(R.id.confirmdialog_cancelbtn);

        message.setText("Open location on Google Maps ?");

        // Consumes every touch event on cancel without acting on it.
        cancel_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        done_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Acts on ACTION_DOWN, at first contact. Locale.ENGLISH makes %f print six
                        // decimal places with a dot separator; a comma-decimal locale would put
                        // extra commas into the geo URI.
                        String uri = String.format(Locale.ENGLISH, "geo:%f,%f",
                                44.441823, 26.087939);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri));
                        GarviRex.getContext().startActivity(intent);
                        break;
                }
                return true;
            }
        });
    }
}
