/*
 * Shows one job_pool_name_item row per JSON object, with the pool's display name and job count as
 * text. Rows are not clickable, and the count of rows follows the size of the list passed in.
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

public class JobPoolNameAdapter extends RecyclerView.Adapter<JobPoolNameAdapter.MyViewHolder>{


    private Activity activity;


    private ArrayList<JSONObject> list;

    public JobPoolNameAdapter(ArrayList<JSONObject> list, Activity activity){
        this.list=list;
        this.activity=activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.job_pool_name_item,parent,false);


        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder , int position) {
        try {
            // A missing "display_name" throws, and the catch also skips the count, so a recycled
            // row keeps its old count.
            holder.text_name.setText(list.get(position).getString("display_name"));
            // getString turns a numeric job_count into its text form, for example 12 into "12".
            holder.text_total.setText(list.get(position).getString("job_count"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so this reflects the caller's current contents.
        return list.size();
    }

    public class MyViewHolder  extends RecyclerView.ViewHolder{
        TextView text_name,text_total;


        public MyViewHolder(View view) {
            super(view);
            text_name=view.findViewById(R.id.text_name);
            text_total=view.findViewById(R.id.text_total);


        }
    }
}
