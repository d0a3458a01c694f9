/*
 * Shows each JSON object in the list as one row built from the marker_list_item layout, with the
 * row's address and creation time. The list is held by reference, so a caller that changes it must
 * notify the adapter before the rows change. The view holder looks up both text views once, and
 * each bind reads the object at the row's position. A click listener can be stored through
 * setOnClick.
 */
package com.telvezo.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvezo.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerAdapter extends RecyclerView.Adapter<MarkerAdapter.MyViewHolder> {
    ArrayList<JSONObject> list;
    Activity activity;

    public MarkerAdapter(ArrayList<JSONObject> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.marker_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The "addr" and "created_at" keys must exist. If "created_at" is missing, the address is
        // set but the date keeps whatever text the recycled row last showed, and the exception is
        // only printed.
        try {
        holder.tx_address.setText(list.get(position).getString("addr"));
        holder.tx_date.setText(list.get(position).getString("created_at"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so an empty list shows no rows.
        return list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView tx_address,tx_date;
        public MyViewHolder(View view){
            super(view);
            tx_address=view.findViewById(R.id.text_address);
            tx_date=view.findViewById(R.id.text_date);
        }
    }

    OnItemClick onItemClick;
    public interface OnItemClick{
        void onItemClick(int pisition);
    }

    public void setOnClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }
}
