/*
 * Lists paper-claim rows from the paper_claim_item layout, one per JSON object in the shared list.
 * Each row shows five string fields read directly from its object: a display name, the export and
 * import values, a total and a claim total. No click handling is attached.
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

public class PaperClaimAdapter extends RecyclerView.Adapter<PaperClaimAdapter.MyViewHolder> {
    private ArrayList<JSONObject> list;
    private Activity activity;
    public PaperClaimAdapter(ArrayList<JSONObject> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paper_claim_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try {
            // Values are shown as read. Android's org.json turns a JSON null into the text "null",
            // which is displayed unchanged.
            holder.tx_operation.setText(list.get(position).getString("display_name"));
            holder.tx_export.setText(list.get(position).getString("export"));
            holder.tx_import.setText(list.get(position).getString("import"));
            holder.tx_total.setText(list.get(position).getString("total"));
            holder.tx_total_claim.setText(list.get(position).getString("total_claim"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    public class MyViewHolder extends RecyclerView.ViewHolder{
        /**
         * The five text views are resolved once in the constructor and reused on each bind.
         */
        TextView tx_operation,tx_export,tx_import,tx_total,tx_total_claim;
        CardView card_item;
        public MyViewHolder(View view){
            super(view);
            tx_operation=view.findViewById(R.id.text_operation);
            tx_export=view.findViewById(R.id.text_export);
            tx_import=view.findViewById(R.id.text_import);
            tx_total=view.findViewById(R.id.text_total);
            tx_total_claim=view.findViewById(R.id.text_total_claim);
            card_item=view.findViewById(R.id.card_item);

        }
    }
}
