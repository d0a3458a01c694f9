/*
 * Shows a swipe-refreshable list of export backlog jobs from the server and lets the user move a
 * job through status steps. ListMyJobAsy posts the four filter strings and the stored user id,
 * collects the returned "data" rows off the main thread and swaps them into the shared list the
 * adapter displays. A row tap picks an action from the row's operation_status and the stored role,
 * confirms it through alertPickJob, then either posts it with PickJobAsy, which reloads
 * afterwards, or starts an image pick whose OK result reloads in onActivityResult. The filter
 * fields are shared state: FilterDialog sets them and every reload reuses them.
 */
package com.telvezo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvezo.MainActivity;
import com.telvezo.R;
import com.telvezo.adapter.Export_backlog_adapter;
import com.telvezo.constant.App_constant;
import com.telvezo.utility.APPFunctions;
import com.telvezo.utility.ConnectionDetector;
import com.telvezo.utility.HttpHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing App_constant lets the class use url, MyPREFERENCES, ROLE_ID and USER_ID
 * unqualified.
 */
public class Export_backlog_fragment extends Fragment implements App_constant {
    View view;
    ImageView im_filter,im_back;
    RecyclerView export_backlog_recycle;
    Export_backlog_adapter export_backlog_adapter;
    /**
     * The four filter values, with an empty string meaning no filter. They persist across reloads,
     * are sent with every list request and are prefilled into FilterDialog.
     */
    String job_no = "";
    String bkg_no = "";
    String cs_user = "";
    String customer = "";
    /**
     * Customer name of the last tapped row. alertPickJob reads it as the dialog title, so it must
     * be set before that call.
     */
    String customerDialog = "";
    /**
     * Result of the most recent connectivity check. Each handler overwrites it before reading it.
     */
    boolean value;
    ConnectionDetector conn;
    HttpHandler httpHandler;
    ProgressDialog progressDialog;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Written on background threads by both tasks. PickJobAsy.onPostExecute shows it in a toast.
     */
    String response = "";
    SharedPreferences sharedPreferences;
    String operationID,jobID,userID;
    int role;

    /**
     * The same instance is handed to the adapter and is never reassigned, only cleared and
     * refilled. Changes appear only after notifyDataSetChanged.
     */
    ArrayList<JSONObject> list = new ArrayList<>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        view = inflater.inflate(R.layout.export_backlog_page, container, false);
        export_backlog_recycle = view.findViewById(R.id.export_backlog_recycle);
        im_filter = view.findViewById(R.id.image_filter);
        im_back = view.findViewById(R.id.image_back);
        httpHandler = new HttpHandler();
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        conn = new ConnectionDetector(getActivity());
        sharedPreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // Not cancellable by back or an outside touch. It is shown only while PickJobAsy runs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);

        // onCreateView can run again on the same fragment instance, so stale rows are dropped
        // before the new adapter is built.
        list.clear();
        export_backlog_adapter = new Export_backlog_adapter(list, getActivity());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        export_backlog_recycle.setLayoutManager(layoutManager);
        export_backlog_recycle.setAdapter(export_backlog_adapter);

        // The first load runs only when connected. Otherwise the list stays empty until a swipe
        // refresh or a filter submit.
        value = conn.isConnectingToInternet();
        if (!value) {
            conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");
        } else {
            list.clear();
            new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
        }

        export_backlog_adapter.setOnClick(new Export_backlog_adapter.OnItemClick() {
            @Override
            public void onItemClick(int position) {
                value = conn.isConnectingToInternet();
                if (!value) {
                    conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");
                } else {
                    try{
                        // getString throws JSONException when a key is missing. The catch below
                        // swallows it, so the tap does nothing.
                        customerDialog = list.get(position).getString("customer_name");

                        operationID = list.get(position).getString("operation_id");
                        String operstatus = list.get(position).getString("operation_status");

                        // The role is stored as a string and parsed here on each tap.
                        role = Integer.parseInt(sharedPreferences.getString(ROLE_ID, ""));
                        jobID = list.get(position).getString("id");
                        userID = sharedPreferences.getString(USER_ID, "");

                        // Cleared rows get no action. Role 28 walks the chain "" → Picked →
                        // Checked → Submitted → clear, comparing case-insensitively. For example,
                        // tapping a "checked" row asks to submit and posts KEY pickjob with STATUS
                        // Submitted.
                        if (!operstatus.equalsIgnoreCase("Cleared Job")){
                            if (role == 28){
                                if (!operstatus.equalsIgnoreCase("Cleared Job")){
                                    if (operstatus.equalsIgnoreCase("")){
                                        alertPickJob("Are you sure you want to pick this job?", "pickjob", "Picked", userID, jobID);
                                    }
                                    else if (operstatus.equalsIgnoreCase("Picked")){
                                        alertPickJob(getString(R.string.checked_details), "pickjob", "Checked", userID, jobID);
                                    }
                                    else if (operstatus.equalsIgnoreCase("Checked")){
                                        alertPickJob("Are you sure you want to Submit this job?", "pickjob", "Submitted", userID, jobID);
                                    }
                                    else if (operstatus.equalsIgnoreCase("Submitted")){
                                        // An empty status tells PickJobAsy not to send STATUS.
                                        // Here, though, the clearjob key makes the Yes button
                                        // launch an image pick instead of posting.
                                        alertPickJob("Are you sure you want to clear this job?", "clearjob", "", userID, jobID);

                                    }
                                }
                            }
                            else {
                                // Every other role is offered removeopr for any row with a
                                // non-empty status. Rows with an empty status do nothing.
                                if (!operstatus.equalsIgnoreCase("Cleared Job")){
                                    if (!operstatus.equalsIgnoreCase("")){
                                        alertPickJob("Are you sure you want to remove this user from this job?", "removeopr", "", userID, jobID);

                                    }
                                }
                            }
                        }


                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }

                }
            }
        });

        im_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FilterDialog reloads the list itself when its values are submitted.
                new FilterDialog(getActivity()).show();
            }
        });

        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this page with main_fragment and an empty argument bundle. The cast
                // requires the host activity to be MainActivity.
                Fragment fragment = new main_fragment();

                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);

                ((MainActivity) getActivity()).loadfragment(fragment);
            }
        });

        // A swipe starts the spinner, so the offline branch must stop it explicitly. The online
        // branch leaves it running until ListMyJobAsy finishes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                value = conn.isConnectingToInternet();
                if (!value) {
                    swipeRefreshLayout.setRefreshing(false);
                    conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");
                } else {
                    list.clear();
                    // Hidden until ListMyJobAsy.onPostExecute makes it visible again.
                    export_backlog_recycle.setVisibility(View.INVISIBLE);
                    new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
                }
            }
        });

        return view;
    }

    /**
     * Builds a Yes/Cancel confirmation. The listeners capture key, status, userID and jobID, so
     * each dialog acts on the row that opened it. Cancel only dismisses.
     */
    public void alertPickJob(String message, String key, String status, String userID, String jobID) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(customerDialog);
        alert.setMessage(message);

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (key.equalsIgnoreCase("clearjob")){
                    // The fragment is passed as the result target, so the pick result arrives in
                    // this class's onActivityResult, which reloads the list.
                    APPFunctions.launchPickImage(getContext(), Export_backlog_fragment.this, jobID);
                }
                else{
                    // Argument order must match PickJobAsy's reading: key, status, user id, job
                    // id.
                    new PickJobAsy().execute(key, status, userID, jobID);
                }

                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * An inner class, so it reads and writes the fragment's filter fields and starts its reload
     * directly.
     */
    public class FilterDialog extends Dialog {

        public Dialog dialog;
        EditText ed_booking_no, ed_cs, ed_customer, ed_job_no;
        TextView tx_reset, tx_submit;
        private int mYear, mMonth, mDay;

        public FilterDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.filter_diolog2);

            ed_booking_no = findViewById(R.id.edit_booking_no);
            ed_cs = findViewById(R.id.edit_cs);
            ed_customer = findViewById(R.id.edit_customer);
            ed_job_no = findViewById(R.id.edit_job_no);

            tx_reset = findViewById(R.id.text_reset);
            tx_submit = findViewById(R.id.text_submit);

            // Prefills the currently applied filters, so reopening the dialog shows them.
            ed_job_no.setText(job_no);
            ed_booking_no.setText(bkg_no);
            ed_cs.setText(cs_user);
            ed_customer.setText(customer);

            // Reset empties both the fields and the fragment's filters but does not reload. The
            // list keeps its rows until the next refresh or submit.
            tx_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    job_no = "";
                    bkg_no = "";
                    cs_user = "";
                    customer = "";

                    ed_job_no.setText(job_no);
                    ed_booking_no.setText(bkg_no);
                    ed_cs.setText(cs_user);
                    ed_customer.setText(customer);
                }
            });

            tx_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Submit copies the fields into the fragment's filters, reloads with them and
                    // closes the dialog.
                    job_no = ed_job_no.getText().toString();
                    bkg_no = ed_booking_no.getText().toString();
                    cs_user = ed_cs.getText().toString();
                    customer = ed_customer.getText().toString();

                    list.clear();
                    export_backlog_recycle.setVisibility(View.INVISIBLE);
                    new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
                    dismiss();
                }
            });

        }
    }

    /**
     * Posts one job action and then always starts a fresh list load, whatever the outcome.
     */
    class PickJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... strings) {
            // Preset so the toast still has a message if the request, parsing or the "response"
            // lookup throws.
            response = "Unable to connect to server";
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY", strings[0]);
                // STATUS is sent only when non-empty. A removeopr request therefore carries just
                // KEY, USER_ID and JOB_ID.
                if (strings[1].length() > 0){
                    map.put("STATUS", strings[1]);
                }
                map.put("USER_ID", strings[2]);
                map.put("JOB_ID", strings[3]);

                String result = httpHandler.sendPostRequest(url, map);
                Log.i("Response", "" + result);

                jsonObject = new JSONObject(result);

                response = jsonObject.getString("response");
                Log.i("message", "" + response);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns the shared list. onPostExecute does not use the value beyond passing it to
            // super.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> jsonObjects) {
            super.onPostExecute(jsonObjects);
            progressDialog.dismiss();
            if (getActivity() != null) // the page may have been left while the request ran
                Toast.makeText(getActivity(), ""+response, Toast.LENGTH_SHORT).show();
            // Clears the rows before the reload, which ListMyJobAsy.onPreExecute relies on when it
            // notifies the adapter.
            list.clear();
            new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
        }
    }

    /**
     * Parameters are read in the order job_no, bkg_no, cs_user, customer, as every caller passes
     * them.
     */
    class ListMyJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>> {

        JSONObject jsonObject2,jsonObject;
        JSONArray jsonArray;
        // Filled in the background and handed to the adapter's list on the main thread.
        ArrayList<JSONObject> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
            export_backlog_adapter.notifyDataSetChanged(); // every caller has just emptied the list
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... strings) {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY", "exportbl");
                // Sent as an empty string when no user id is stored.
                map.put("USER_ID", sharedPreferences.getString(USER_ID, ""));
                // Every filter key is sent, with an empty string when that filter is unset.
                map.put("JOB_NO", strings[0]);
                map.put("BKG_NO", strings[1]);
                map.put("CS_USER", strings[2]);
                map.put("CUSTOMER", strings[3]);

                if (strings[0].length() > 0) {
                    map.put("JOB_NO", strings[0]);
                }
                if (strings[1].length() > 0) {
                    map.put("BKG_NO", strings[1]);
                }
                if (strings[2].length() > 0) {
                    map.put("CS_USER", strings[2]);
                }
                if (strings[3].length() > 0) {
                    map.put("CUSTOMER", strings[3]);
                }

                String result = httpHandler.sendPostRequest(url, map);
                Log.i("Response", "" + result);

                jsonObject = new JSONObject(result);

                response = jsonObject.getString("response");
                Log.i("message", "" + response);

                // Only a "Success" reply (matched case-insensitively) reads "data". Any other
                // reply leaves rows empty, and the list shows nothing.
                if (response.equalsIgnoreCase("Success")) {

                    jsonArray = jsonObject.getJSONArray("data");
                    Log.i("jsonArray", "" + jsonArray);

                    // An empty data array leaves rows empty. The clear is a no-op on the fresh
                    // list.
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject2 = jsonArray.getJSONObject(i);
                            rows.add(jsonObject2);
                        }
                        Log.i("jsonObject2", "" + jsonObject2);
                        Log.i("list", "" + rows);

                    } else {
                        rows.clear();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rows added before an exception are still returned. A failure partway through the
            // array shows only the first rows.
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> jsonObjects) {
            super.onPostExecute(jsonObjects);
            // Replaces the adapter's rows on the main thread, then shows the list, stops the
            // spinner and notifies the adapter.
            list.clear();
            list.addAll(jsonObjects);
            export_backlog_recycle.setVisibility(View.VISIBLE);

            swipeRefreshLayout.setRefreshing(false);
            export_backlog_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 80 is the request code used when clearing a job with a picked image
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 80) {
                list.clear();
                new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
            }
        }
    }
}
