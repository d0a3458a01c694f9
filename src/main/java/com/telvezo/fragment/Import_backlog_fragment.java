/*
 * Shows a refreshable list of import backlog jobs from an operations API and lets the user move a
 * job through its operation steps. onCreateView binds the RecyclerView to the shared list field,
 * then ListMyJobAsy posts the four filter strings and replaces that list with the returned rows.
 * Pull-to-refresh, filter submit, a successful result with request code 80 and every PickJobAsy
 * run all start the same reload. Tapping a row picks a next step from the stored role and the
 * row's operation_status, confirms it in alertPickJob, and then either posts it with PickJobAsy or
 * calls APPFunctions.launchPickImage. The filter strings and response are fields shared by these
 * callbacks, so each run reads whatever the last one set.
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
import com.telvezo.adapter.Import_backlog_adapter;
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

public class Import_backlog_fragment extends Fragment implements App_constant {

    RecyclerView import_backlog_recycle;

    View view;

    Import_backlog_adapter import_backlog_adapter;
    /**
     * Non-cancelable and shown only while PickJobAsy runs; the list load shows the swipe spinner
     * instead.
     */
    ProgressDialog progressDialog;
    HttpHandler httpHandler;

    SharedPreferences sharedPreferences;

    ConnectionDetector conn;
    boolean value;
    String response = "";
    /**
     * Current filter values. An empty value leaves that filter out of the list request, and the
     * values persist across reloads, so a refresh reuses the last submitted or reset filter.
     */
    String job_no = "", bkg_no = "", cs_user = "", customer = "";
    /**
     * Set from the tapped row before alertPickJob runs; customerDialog becomes the confirm
     * dialog's title.
     */
    String customerDialog = "";
    String operationID, userID, jobID;
    int role;
    /**
     * The adapter was given this instance, so it is only changed in place with clear and addAll
     * and never reassigned.
     */
    ArrayList<JSONObject> list = new ArrayList<>();

    ImageView im_filter, im_back;
    SwipeRefreshLayout swipeRefreshLayout;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.import_backlog_page, container, false);

        import_backlog_recycle = view.findViewById(R.id.import_backlog_recycle);
        im_filter = view.findViewById(R.id.image_filter);
        im_back = view.findViewById(R.id.image_back);
        httpHandler = new HttpHandler();

        swipeRefreshLayout = view.findViewById(R.id.swipe);

        conn = new ConnectionDetector(getActivity());
        //Stored user values from SharedPreferences
        sharedPreferences = getActivity().getSharedPreferences("wizforward", Context.MODE_PRIVATE);

        //PROGRESS_DIALOG
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);

        // The field outlives the view, so it is emptied before a new adapter is built on it.
        list.clear();

        //Creating a new Object for our adapter
        import_backlog_adapter = new Import_backlog_adapter(list, getActivity());

        //Using linear_layout to show our adapter
        LinearLayoutManager managerServices = new LinearLayoutManager(getActivity().getApplicationContext());
        import_backlog_recycle.setLayoutManager(managerServices);

        //show the Import_backlog_adapter
        import_backlog_recycle.setAdapter(import_backlog_adapter);

        // value is shared by the click and refresh handlers, and each of them reads it again
        // before any request.
        value = conn.isConnectingToInternet();

        if (!value) {
            conn.showAlertDialog(getActivity(), "Internet Connection Failure",
                    "Please check your internet connection");
        } else {
            list.clear();
            //List the Job Data
            new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
        }

        import_backlog_adapter.setOnClick(new Import_backlog_adapter.OnItemClick() {
            @Override
            public void onItemClick(int position) {
                value = conn.isConnectingToInternet();
                if (!value) {
                    conn.showAlertDialog(getActivity(), "Internet Connection Failure",
                            "Please check your internet connection");
                } else {
                    try {
                        // getString throws JSONException when a key is missing, which skips the
                        // dialog through the catch below.
                        customerDialog = list.get(position).getString("customer_name");
                        operationID = list.get(position).getString("operation_id");
                        String operationStatus = list.get(position).getString("operation_status");
                        // role_id is stored as a string and parsed here on every tap.
                        role = Integer.parseInt(sharedPreferences.getString("role_id", ""));
                        jobID = list.get(position).getString("id");
                        userID = sharedPreferences.getString("user_id", "");

                        // A Cleared Job row gets no action for any role.
                        if (!operationStatus.equalsIgnoreCase("Cleared Job")) {
                            // Role id 28 moves the job forward one step per confirmed tap. An
                            // empty status goes to Picked, Picked to Checked, Checked to
                            // Submitted, and Submitted takes the clearjob image path with an empty
                            // status; any other status does nothing.
                            if (role == 28) {
                                if (!operationStatus.equalsIgnoreCase("Cleared Job")) {
                                    if (operationStatus.equalsIgnoreCase("")) { //pick job
                                        alertPickJob("Are you sure  you want to pick this job?", "pickjob", "Picked", userID, jobID);
                                    } else if (operationStatus.equalsIgnoreCase("Picked")) { //check task
                                        alertPickJob(getString(R.string.checked_details), "pickjob", "Checked", userID, jobID);
                                    } else if (operationStatus.equalsIgnoreCase("Checked")) {
                                        alertPickJob("Are you sure you want to check this job?", "pickjob", "Submitted", userID, jobID);
                                    } else if (operationStatus.equalsIgnoreCase("Submitted")) {
                                        alertPickJob("Are you sure you want to submit this job?", "clearjob", "", userID, jobID);
                                    }
                                }
                            } else {
                                // Other roles can only remove the operator, and only once the job
                                // has a non-empty status, so tapping an unpicked row does nothing.
                                if (!operationStatus.equalsIgnoreCase("Cleared Job") && !operationStatus.equalsIgnoreCase("")) { // remove job
                                    alertPickJob("Are you sure you want to remove this user from this job?", "removeopr", "", userID, jobID);

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        im_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FilterDialog(getActivity()).show();
            }
        });

        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity.loadfragment is reached through a cast, so this fragment must be
                // hosted by MainActivity.
                main_fragment fragment = new main_fragment();
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).loadfragment(fragment);
            }
        });


        //Swipe Refresh Layout
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Check the Internet connection
                value = conn.isConnectingToInternet();
                if (!value) {
                    // The swipe gesture has already started the spinner, and no request will run
                    // to stop it, so it is stopped here.
                    swipeRefreshLayout.setRefreshing(false);
                    conn.showAlertDialog(getActivity(), "Internet Connection Failure",
                            "Please check your internet connection");
                } else {
                    list.clear();
                    // Stays hidden until ListMyJobAsy.onPostExecute makes it visible again.
                    import_backlog_recycle.setVisibility(View.INVISIBLE);

                    //List the Job Data
                    new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
                }
            }
        });

        return view;
    }

//    ________ALERT DIOLOG Method for Job Pick__________

    public void alertPickJob(String mesg, final String key, final String status, final String userID, final String jobID) {
        // Cancel only closes the dialog. With key clearjob, Yes opens the image flow for the job
        // and the list reloads later through onActivityResult; any other key posts key, status,
        // user id and job id through PickJobAsy.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(customerDialog);
        builder.setMessage(mesg);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (key.equalsIgnoreCase("clearjob")) {
                    APPFunctions.launchPickImage(getContext(), Import_backlog_fragment.this, jobID);
                } else {
                    new PickJobAsy().execute(key, status, userID, jobID);
                }
                dialog.dismiss();
            }
        });

        builder.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 80 reloads; a cancelled result leaves the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 80) {
            list.clear();
            new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
        }
    }

    //__________ASYNCTASK for PICK job_____________
    class PickJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        /**
         * Posts one job step, shows the server's response text, and then reloads the list whether
         * or not the post succeeded.
         */
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... strings) {
            // This default is what the toast shows if the request or parsing fails before the
            // response key is read.
            response = "Unable to connect to server";
            try {
                HashMap<String, String> hashMap = new HashMap<>();
                // strings follow alertPickJob's order: key, status, user id, job id. An empty
                // STATUS is still sent, unlike the filters in ListMyJobAsy.
                hashMap.put("KEY", strings[0]);
                hashMap.put("STATUS", strings[1]);
                hashMap.put("USER_ID", strings[2]);
                hashMap.put("JOB_ID", strings[3]);
                String jsonStr = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", hashMap);

                Log.i("Response", "" + jsonStr);
                jsonObject = new JSONObject(jsonStr);

                response = jsonObject.getString("response");
                Log.i("message", "" + response);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This returns the fragment's own list, so onPostExecute receives that same instance.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> list) {
            super.onPostExecute(list);
            progressDialog.dismiss();
            if (getActivity() != null) // the page may have been left while the request ran
                Toast.makeText(getActivity(), "" + response, Toast.LENGTH_SHORT).show();
            // The parameter is the fragment's list, so this empties the adapter data before the
            // reload, and ListMyJobAsy.onPreExecute then shows it empty.
            list.clear();

            new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);
        }
    }

    ///_________________PICKJOB_ASYNCTASK_END______________

    //_______START COMMON FILTER DIOLOG_____________
    public class FilterDialog extends Dialog {

        public Dialog dialog;
        EditText ed_job_no, ed_booking_no, ed_cs, ed_customer;
        TextView tx_reset, tx_submit;

        private int mYear, mMonth, mDay;

        /**
         * Reads and writes the fragment's filter fields directly and keeps no filter state of its
         * own, so reopening it shows the last submitted or reset values.
         */
        public FilterDialog(Context a) {
            super(a);

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.filter_diolog2);

            //LINKING WITH OUR XML IDS
            ed_booking_no = findViewById(R.id.edit_booking_no);
            ed_cs = findViewById(R.id.edit_cs);
            ed_customer = findViewById(R.id.edit_customer);
            ed_job_no = findViewById(R.id.edit_job_no);
            tx_reset = findViewById(R.id.text_reset);
            tx_submit = findViewById(R.id.text_submit);

            // Prefills the inputs with the filters now in use.
            ed_job_no.setText(job_no);
            ed_booking_no.setText(bkg_no);
            ed_cs.setText(cs_user);
            ed_customer.setText(customer);

            tx_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset clears both the fragment filters and the inputs but starts no request.
                    // The list keeps its filtered rows until a submit or refresh, which then sends
                    // no filters.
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
                    // Text is stored as typed, without trimming. A field holding only spaces has
                    // length above zero, so it is sent as a filter.
                    job_no = ed_job_no.getText().toString();
                    bkg_no = ed_booking_no.getText().toString();
                    cs_user = ed_cs.getText().toString();
                    customer = ed_customer.getText().toString();

                    list.clear();
                    import_backlog_recycle.setVisibility(View.INVISIBLE);

                    //List the Job Data with the filter
                    new ListMyJobAsy().execute(job_no, bkg_no, cs_user, customer);

                    dismiss();
                }
            });

        }

    }


    class ListMyJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        /**
         * Each caller clears list first and passes job_no, bkg_no, cs_user and customer in that
         * order, and each instance runs one list request.
         */
        JSONObject jsonObject, jsonObject2;
        JSONArray jsonArray;
        // Filled in the background and handed to the adapter's list on the main thread.
        ArrayList<JSONObject> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
            import_backlog_adapter.notifyDataSetChanged(); // every caller has just emptied the list
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... strings) {
            try {

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("KEY", "importbl");
                // USER_ID comes from the same preferences the row tap reads; a missing value is
                // sent as an empty string.
                hashMap.put("USER_ID", sharedPreferences.getString("user_id", ""));
                // A filter is added only when it is non-empty. For example, job_no "J12" with the
                // other three empty sends only KEY, USER_ID and JOB_NO.
                if (strings[0].length() > 0) {
                    hashMap.put("JOB_NO", strings[0]);
                }
                if (strings[1].length() > 0) {
                    hashMap.put("BKG_NO", strings[1]);
                }
                if (strings[2].length() > 0) {
                    hashMap.put("CS_USER", strings[2]);
                }
                if (strings[3].length() > 0) {
                    hashMap.put("CUSTOMER", strings[3]);
                }

                String jsonStr = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", hashMap);

                Log.i("Response", "" + jsonStr);
                jsonObject = new JSONObject(jsonStr);

                response = jsonObject.getString("response");
                Log.i("message", "" + response);

                //Cheak the Success response
                if (response.equalsIgnoreCase("Success")) {

                    jsonArray = jsonObject.getJSONArray("data");
                    Log.i("jsonArray", "" + jsonArray);
                    //Cheak the Array is 0
                    if (jsonArray.length() != 0) {
                        //Use a for loop to get all the data
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject2 = jsonArray.getJSONObject(i);
                            //Add each job to the list
                            rows.add(jsonObject2);
                        }
                        Log.i("jsonObject2", "" + jsonObject2);
                        Log.i("list", "" + rows);
                    } else {
                        rows.clear();
                    }

                }

            } catch (JSONException e) {
                // If parsing fails partway through data, the rows added before the failure are
                // still returned and shown.
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> list) {
            super.onPostExecute(list);
            // The parameter shadows the field, so the outer list is named explicitly. Clearing it
            // first keeps only this run's rows.
            Import_backlog_fragment.this.list.clear();
            Import_backlog_fragment.this.list.addAll(list);
            swipeRefreshLayout.setRefreshing(false);
            // Undoes the INVISIBLE set by refresh and by filter submit.
            import_backlog_recycle.setVisibility(View.VISIBLE);
            import_backlog_adapter.notifyDataSetChanged();

        }
    }
}
