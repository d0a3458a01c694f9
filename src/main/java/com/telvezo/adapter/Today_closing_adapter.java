/*
 * Shows closing records as clickable cards using the same job_item layout as the job list, with a
 * vessel name and a quantity added. Binding logs the raw row, reads ten fields into adapter-level
 * strings, then shows each one or blanks it when its text is "null" in any letter case. The card's
 * click handler passes the row's current adapter position to the callback registered with
 * setOnClick. That callback must be set before a tap.
 */
package com.telvezo.adapter;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvezo.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Today_closing_adapter extends RecyclerView.Adapter<Today_closing_adapter.MyViewHolder> {

    private ArrayList<JSONObject> list;
    private Activity activity;
    /**
     * These fields are scratch values overwritten on every bind and shared across rows. They are
     * not per-row state.
     */
    String station,bkg_no,cs_user,cus_name,op_user,op_status,cl_time,eta_date, vessel, quantity;
    OnItemClick onItemClick;

    public Today_closing_adapter(ArrayList<JSONObject> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // job_item must contain the text_vessel and text_quantity views. If they are absent,
        // findViewById returns null and binding fails at setText.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try {
            // The whole JSON object is logged on every bind, including each time a scrolled-back
            // row is rebound.
            Log.i("Closing",list.get(position).toString());
            holder.text_JobNo.setText(list.get(position).getString("job_no"));
            station = list.get(position).getString("station");
             bkg_no = list.get(position).getString("bkg_no");
            cs_user =  list.get(position).getString("cs_user");
            cus_name =  list.get(position).getString("customer_name");
            cl_time = list.get(position).getString("closing_time");
            eta_date = list.get(position).getString("eta_date");
            op_user = list.get(position).getString("operation_user");
            op_status = list.get(position).getString("operation_status");
            // The quantity comes from the "vol" key and the vessel from "vessel_name". All reads
            // come before any setText after the job number, so one missing key, such as "vol",
            // leaves every other view showing the recycled row's old text.
            quantity = list.get(position).getString("vol");
            vessel = list.get(position).getString("vessel_name");

            // Android's org.json returns "null" for a JSON null. The case-insensitive check also
            // blanks literal strings like "NULL", so {"station": null} shows an empty station.
            if (station.equalsIgnoreCase("null")) {
                holder.text_station.setText("");
            } else {
                holder.text_station.setText(station);
            }
            if (bkg_no.equalsIgnoreCase("null")) {
                holder.text_booking.setText("");
            } else {
                holder.text_booking.setText(bkg_no);
            }
            if (cs_user.equalsIgnoreCase("null")) {
                holder.text_CS.setText("");
            } else {
                holder.text_CS.setText(cs_user);
            }
            if (cus_name.equalsIgnoreCase("null")) {
                holder.text_Customer.setText("");
            } else {
                holder.text_Customer.setText(cus_name);
            }
            if (cl_time.equalsIgnoreCase("null")) {
                holder.tex_Closing.setText("");
            } else {
                holder.tex_Closing.setText(cl_time);
            }
            if (eta_date.equalsIgnoreCase("null")) {
                holder.text_eta.setText("");
            } else {
                holder.text_eta.setText(eta_date);
            }
            if (op_user.equalsIgnoreCase("null")) {
                holder.text_operator.setText("");
            } else {
                holder.text_operator.setText(op_user);
            }
            if (op_status.equalsIgnoreCase("null")) {
                holder.text_Status.setText("");
            } else {
                holder.text_Status.setText(op_status);
            }
            // The vessel and quantity use the same blanking rule as the job fields above them.
            if (vessel.equalsIgnoreCase("null")) {
                holder.tx_vessel.setText("");
            } else {
                holder.tx_vessel.setText(vessel);
            }
            if (quantity.equalsIgnoreCase("null")) {
                holder.tx_quantity.setText("");
            } else {
                holder.tx_quantity.setText(quantity);
            }
        } catch (JSONException e) {
            // The exception is only printed, and the click handler below is still set for this
            // row.
            e.printStackTrace();
        }
        // The listener is replaced on each bind. getAdapterPosition is taken at tap time, so it
        // follows later list changes. It may be RecyclerView.NO_POSITION (-1) while a row is being
        // removed.
        holder.card_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    public class MyViewHolder extends RecyclerView.ViewHolder{
        /**
         * The lookups run once per holder. The vessel and quantity views are resolved together
         * with the shared job fields.
         */
        TextView  text_JobNo,text_station,text_booking,text_CS,text_Customer,tex_Closing,text_eta,
                text_operator,text_Status, tx_vessel, tx_quantity;
        CardView card_item;
        public MyViewHolder(View view){
            super(view);
            text_JobNo=view.findViewById(R.id.text_job_no);
            text_station=view.findViewById(R.id.text_station);
            text_booking=view.findViewById(R.id.text_booking);
            text_CS=view.findViewById(R.id.text_cs);
            text_Customer=view.findViewById(R.id.text_customer);
            tex_Closing=view.findViewById(R.id.text_closing);
            text_eta=view.findViewById(R.id.text_eta);
            text_operator=view.findViewById(R.id.text_operator);
            text_Status=view.findViewById(R.id.text_status);
            tx_quantity =view.findViewById(R.id.text_quantity);
            tx_vessel =view.findViewById(R.id.text_vessel);
            card_item=view.findViewById(R.id.card_item);

        }
    }
    /**
     * The callback receives the tapped card's adapter position.
     */
    public interface OnItemClick{
        void onItemClick(int pisition);
    }

    /**
     * A single listener is held, and a later call replaces it.
     */
    public void setOnClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }




}
