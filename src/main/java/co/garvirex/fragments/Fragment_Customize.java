/*
 * Shows a vertical list driven by the static mCustomizable_Adapter. onCreateView only sets up the
 * RecyclerView with a linear layout and attaches whatever adapter that field holds at that moment.
 */
package co.garvirex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.garvirex.R;
import co.garvirex.adapters.Adapter_CustomizableList;

import java.util.ArrayList;

import org.json.JSONObject;

public class Fragment_Customize extends Fragment{

RecyclerView mList;
/**
 * Static and shared by every instance. This class only reads it, and a null value leaves the list
 * empty.
 */
static Adapter_CustomizableList mCustomizable_Adapter;
ArrayList<JSONObject> mCustomizableData;
View view;
@Nullable
@Override
public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.view_customizable,null);
    mList = (RecyclerView)view.findViewById(R.id.customizable_mainlist);
    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
    mCustomizableData = new ArrayList<>();
    mList.setAdapter(mCustomizable_Adapter);

    return view;
}
}
