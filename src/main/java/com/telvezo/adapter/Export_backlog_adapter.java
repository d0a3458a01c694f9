/*
 * Shows a list of job JSON objects as job_item cards, one per entry, with the job number and seven
 * other fields. Any field whose text is "null" in any letter case is shown blank. A card tap
 * passes the card's current adapter position to the listener given to setOnClick. The adapter
 * keeps the caller's list by reference, so getItemCount follows its current size.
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

public class Export_backlog_adapter extends RecyclerView.Adapter<Export_backlog_adapter.MyViewHolder> {


    private Activity activity;

    /**
     * Held by reference, not copied; the owner must notify the adapter after changing it.
     */
    private ArrayList<JSONObject> list;

    /**
     * Must be set through setOnClick before a card is tapped, because the click handler calls it
     * without a null check.
     */
    OnItemClick onItemClick;


    public Export_backlog_adapter(ArrayList<JSONObject> list, Activity activity) {


        this.list = list;
        this.activity = activity;

    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_item, parent, false);


        return new MyViewHolder(itemView);
    }

    /**
     * Scratch fields shared by all binds; they hold only the last bound row's values and carry no
     * state between rows.
     */
    String station, bkg_no, cus_name, cs_user, cl_time, eta_date, op_user, op_status;

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try {


            // getString throws if a key is missing; the catch then skips the remaining fields, so
            // a recycled card keeps its previous row's text in those views.
            holder.text_JobNo.setText(list.get(position).getString("job_no"));

            station = list.get(position).getString("station");
            bkg_no = list.get(position).getString("bkg_no");
            cs_user = list.get(position).getString("cs_user");
            cus_name = list.get(position).getString("customer_name");
            cl_time = list.get(position).getString("closing_time");
            eta_date = list.get(position).getString("eta_date");
            op_user = list.get(position).getString("operation_user");
            op_status = list.get(position).getString("operation_status");


            // getString returns the text "null" for a JSON null, and the case-insensitive check
            // blanks that as well as a literal "NULL" string.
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
            e.printStackTrace();
        }

        // The listener is reset on every bind, and the position is read at tap time so it reflects
        // moves since binding; it can be RecyclerView.NO_POSITION (-1) during a layout change.
        holder.card_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onItemClick.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    public void setOnClick(OnItemClick click) {
        this.onItemClick = click;
    }

    /**
     * Implemented by the owning screen to learn which row was tapped.
     */
    public interface OnItemClick {
        public void onItemClick(int position);
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the card's text views and clickable card, found once per inflated item view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView card_item;
        TextView text_JobNo, text_station, text_booking, text_CS, text_Customer,
                text_eta, text_operator, text_Status, tex_Closing;

        public MyViewHolder(View view) {
            super(view);

            text_JobNo = view.findViewById(R.id.text_job_no);
            text_station = view.findViewById(R.id.text_station);
            text_booking = view.findViewById(R.id.text_booking);
            text_CS = view.findViewById(R.id.text_cs);
            text_Customer = view.findViewById(R.id.text_customer);
            tex_Closing = view.findViewById(R.id.text_closing);
            text_eta = view.findViewById(R.id.text_eta);
            text_operator = view.findViewById(R.id.text_operator);
            text_Status = view.findViewById(R.id.text_status);
            card_item = view.findViewById(R.id.card_item);

        }
    }

}
