/*
 * Shows job records as clickable cards built from the job_item layout, one card per JSON object in
 * the list. Binding reads the row's fields into adapter-level strings, then blanks any field whose
 * text is "null" in any letter case. Android's org.json getString returns "null" for a JSON null,
 * so an entry like {"station": null} shows an empty station. Each bind attaches a click handler to
 * the card, which passes the row's current adapter position to the callback registered with
 * setOnClick. That callback must be registered before the first tap.
 */
package com.telvezo.adapter;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvezo.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJobAdapter extends RecyclerView.Adapter<MyJobAdapter.MyViewHolder> {
    private ArrayList<JSONObject> list;
    private Activity activity;
    /**
     * These are scratch values shared by every row and overwritten on each bind. They hold only
     * the latest bound row's data and are not per-row state.
     */
    String station,bkg_no,cs_user,cus_name,op_user,op_status,cl_time,eta_date;
    OnItemClick onItemClick;
    public MyJobAdapter(ArrayList<JSONObject> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try {
            // The job number is shown as read, with no "null" blanking, so a JSON null here shows
            // the text null.
            holder.text_JobNo.setText(list.get(position).getString("job_no"));
            // All eight reads happen before any field is set. If one key is missing, only the job
            // number is updated and the other views keep the recycled row's old text.
            station = list.get(position).getString("station");
             bkg_no = list.get(position).getString("bkg_no");
            cs_user =  list.get(position).getString("cs_user");
            cus_name =  list.get(position).getString("customer_name");
            cl_time = list.get(position).getString("closing_time");
            eta_date = list.get(position).getString("eta_date");
            op_user = list.get(position).getString("operation_user");
            op_status = list.get(position).getString("operation_status");

            // equalsIgnoreCase also blanks a literal string such as "NULL" or "Null", not only a
            // JSON null.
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
        } catch (JSONException e) {
            // Exceptions are only printed, and the click handler below is still attached.
            e.printStackTrace();
        }
        // The listener is replaced on every bind. getAdapterPosition is read at tap time, so it
        // follows inserts and removals made after binding. It can return RecyclerView.NO_POSITION
        // (-1) for a row being removed.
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
         * Views are found once per holder and reused across binds.
         */
        TextView  text_JobNo,text_station,text_booking,text_CS,text_Customer,tex_Closing,text_eta,text_operator,text_Status;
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
            card_item=view.findViewById(R.id.card_item);

        }
    }
    /**
     * The callback receives the adapter position of the tapped card.
     */
    public interface OnItemClick{
        void onItemClick(int pisition);
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setOnClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

}
