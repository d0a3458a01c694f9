/*
 * Shows a pool of jobs and a list of users, both fetched by one POST request, and lets the user
 * narrow the jobs by dates and identifiers. onCreateView binds two RecyclerViews to the fields
 * list and nameList and starts ListMyJobAsy. The same load runs again on swipe refresh, on filter
 * submit, after a result with request code 80, and after every PickJobAsy. The six filter strings
 * are fields shared by FilterDialog and every reload call. Tapping a job that is not "Cleared Job"
 * opens alertPickJob: role 28 posts a pick through PickJobAsy, and any other role opens
 * PickImageActivity to clear the job.
 */
package com.telvezo.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvezo.MainActivity;
import com.telvezo.PickImageActivity;
import com.telvezo.R;
import com.telvezo.adapter.JobPoolNameAdapter;
import com.telvezo.adapter.JopPoolAdapter;
import com.telvezo.constant.App_constant;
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

public class JobPoolFragment extends Fragment implements App_constant {
    View view;
    TextView tx_total;
    RecyclerView recyclerView_job_pool;
    RecyclerView recyclerView_jop_name;
    ImageView im_filter;
    ImageView im_back;
    HttpHandler httpHandler;
    SwipeRefreshLayout swipeRefreshLayout;
    ConnectionDetector conn;
    SharedPreferences sharedPreferences;
    ProgressDialog progressDialog;
    /**
     * Parsed from the "role_id" preference on each tap; it selects the pick path or the clear path
     * in the item click handler.
     */
    int role;

    JopPoolAdapter jopPoolAdapter;
    JobPoolNameAdapter jobPoolNameAdapter;

    /**
     * One connectivity flag shared by every handler, overwritten just before each network call.
     */
    boolean value;

    /**
     * Taken from "totalItems" only when a successful response has a non-empty data array; it is
     * shown only when the returned rows are non-empty.
     */
    String total;
    /**
     * Title of the confirmation dialog, set from the tapped row's customer_name just before
     * alertPickJob runs.
     */
    String customerDialog;
    /**
     * An empty string means "no filter": doInBackground adds the matching request key only when
     * the value has length greater than zero.
     */
    String start_time = "";
    String end_time = "";
    String job_no = "";
    String bkg_no = "";
    String cs_user = "";
    String customer = "";
    String jobID;
    String userID;
    String operationID;
    String job_id;
    /**
     * Last "response" string from the server, written by both tasks on their background threads
     * and shown as the toast after a pick.
     */
    String response = "";

    /**
     * This object is cleared and refilled but never reassigned; every change to it is followed by
     * notifyDataSetChanged on jopPoolAdapter.
     */
    ArrayList<JSONObject> list = new ArrayList<>();
    ArrayList<JSONObject> nameList = new ArrayList<>();

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Replaced with a fresh instance each time DateDialog opens, so the picker always starts on
     * today.
     */
    Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        view = inflater.inflate(R.layout.fragment_job_pool, container, false);

        tx_total = view.findViewById(R.id.total_jobs);
        recyclerView_job_pool = view.findViewById(R.id.resycle_jobpool);
        recyclerView_jop_name = view.findViewById(R.id.recycle_name);
        im_filter = view.findViewById(R.id.image_filter);
        im_back = view.findViewById(R.id.image_back);
        httpHandler = new HttpHandler();
        swipeRefreshLayout = view.findViewById(R.id.swipe);

        conn = new ConnectionDetector(getActivity());

        // Holds the user_id and role_id values read later by the click handler and both tasks.
        sharedPreferences = getActivity().getSharedPreferences("wizforward", Context.MODE_PRIVATE);

        // Not cancellable by back or by touching outside; it is shown only by PickJobAsy and
        // dismissed in its onPostExecute.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);

        // The lists are fields, so they can still hold rows if the view is rebuilt on the same
        // fragment instance; they are emptied before the adapters are built.
        list.clear();
        jopPoolAdapter = new JopPoolAdapter(list, getActivity());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView_job_pool.setLayoutManager(layoutManager);
        recyclerView_job_pool.setAdapter(jopPoolAdapter);

        nameList.clear();
        jobPoolNameAdapter = new JobPoolNameAdapter(nameList, getActivity());
        RecyclerView.LayoutManager layoutManager1 = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView_jop_name.setLayoutManager(layoutManager1);
        recyclerView_jop_name.setAdapter(jobPoolNameAdapter);

        // With no connection nothing is loaded, and the lists stay empty until a swipe refresh
        // succeeds.
        value = conn.isConnectingToInternet();
        if (!value) {
            conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");

        } else {
            list.clear();
            nameList.clear();
            // The users list stays hidden until onPostExecute makes it visible.
            recyclerView_jop_name.setVisibility(View.GONE);
            // The argument order fixes the request keys: data[0] DATE, data[1] END_DATE, data[2]
            // JOB_NO, data[3] BKG_NO, data[4] CS_USER, data[5] CUSTOMER.
            new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no, cs_user, customer);
        }

        jopPoolAdapter.setOnClick(new JopPoolAdapter.OnItemClick() {
            @Override
            public void onItemClick(int position) {
                try {
                    // getString throws JSONException if the tapped row lacks a key; the catch
                    // below then drops the tap without showing anything.
                    customerDialog = list.get(position).getString("customer_name");
                    operationID = list.get(position).getString("operation_id");
                    jobID = list.get(position).getString("id");
                    userID = sharedPreferences.getString("user_id", "");
                    String operationStatus = list.get(position).getString("operation_status");

                    // A missing role_id gives parseInt(""), which throws NumberFormatException; it
                    // is caught below, so the tap does nothing.
                    role = Integer.parseInt(sharedPreferences.getString("role_id", ""));

                    // The comparison ignores case, and tapping a cleared job has no effect at all.
                    if (!operationStatus.equalsIgnoreCase("Cleared Job")) {

                        value = conn.isConnectingToInternet();
                        if (!value) {
                            conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");

                        } else {
                            // Role 28 picks jobs; every other role clears them
                            if (role == 28) {
                                alertPickJob("Are you sure you want to pick this job", "pickjob", userID, jobID, "Picked");
                            } else {
                                alertPickJob("Are you sure want to clear this job", "clearjob", userID, jobID, "");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every failure in the tap handler is only printed; the user gets no message.
                    e.printStackTrace();
                }
            }
        });

        im_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reads and writes the fragment's six filter fields directly, because
                // FilterDialog is an inner class.
                FilterDialog filterDialog = new FilterDialog(getActivity());
                filterDialog.show();
            }
        });

        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button replaces this page with main_fragment through MainActivity,
                // passing an empty arguments bundle.
                Fragment fragment = new main_fragment();
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).loadfragment(fragment);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                value = conn.isConnectingToInternet();
                if (!value) {
                    // No task starts on this path, and only ListMyJobAsy.onPostExecute turns the
                    // spinner off, so it is stopped here.
                    swipeRefreshLayout.setRefreshing(false);
                    conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");

                } else {
                    list.clear();
                    nameList.clear();
                    recyclerView_jop_name.setVisibility(View.GONE);
                    new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no, cs_user, customer);
                }
            }
        });

        return view;
    }

    /**
     * It is non-static so its listeners can read and assign the enclosing fragment's filter fields
     * and start ListMyJobAsy.
     */
    public class FilterDialog extends Dialog {

        public Dialog dialog;
        EditText ed_start_date, ed_end_date, ed_booking_no, ed_cs, ed_job_no, ed_customer;
        TextView tx_reset, tx_submit;
        private int mYear, mMonth, mDay;

        public FilterDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before setContentView, so this
            // order must stay.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.filter_dialog1);

            ed_start_date = findViewById(R.id.edit_start_date);
            ed_end_date = findViewById(R.id.edit_end_date);
            ed_booking_no = findViewById(R.id.edit_booking_no);
            ed_cs = findViewById(R.id.edit_cs);
            ed_customer = findViewById(R.id.edit_customer);
            ed_job_no = findViewById(R.id.edit_job_no);
            tx_reset = findViewById(R.id.text_reset);
            tx_submit = findViewById(R.id.text_submit);

            ed_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DateDialog(1);
                }
            });

            ed_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DateDialog(2);
                }
            });

            // The fields are prefilled with the active filters so that reopening the dialog shows
            // what the current list is based on.
            ed_start_date.setText(start_time);
            ed_end_date.setText(end_time);
            ed_job_no.setText(job_no);
            ed_booking_no.setText(bkg_no);
            ed_cs.setText(cs_user);
            ed_customer.setText(customer);

            tx_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reset only empties the fields and inputs. It neither reloads nor dismisses,
                    // so the shown list stays filtered until submit or a swipe refresh, which then
                    // loads without filters.
                    start_time = "";
                    end_time = "";
                    job_no = "";
                    bkg_no = "";
                    cs_user = "";
                    customer = "";

                    ed_start_date.setText(start_time);
                    ed_end_date.setText(end_time);
                    ed_job_no.setText(job_no);
                    ed_booking_no.setText(bkg_no);
                    ed_cs.setText(cs_user);
                    ed_customer.setText(customer);
                }
            });

            tx_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // All six inputs are copied even when empty; empty values are left out of the
                    // request by doInBackground.
                    start_time = ed_start_date.getText().toString();
                    end_time = ed_end_date.getText().toString();
                    job_no = ed_job_no.getText().toString();
                    bkg_no = ed_booking_no.getText().toString();
                    cs_user = ed_cs.getText().toString();
                    customer = ed_customer.getText().toString();

                    list.clear();
                    nameList.clear();
                    // The job list is made visible again only when a reload returns at least one
                    // row, so an empty filtered result leaves it hidden.
                    recyclerView_job_pool.setVisibility(View.INVISIBLE);
                    new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no, cs_user, customer);
                    // The dialog closes right away; the load task is not tied to the dialog and
                    // finishes on its own.
                    dismiss();

                }
            });

        }

        /**
         * A dateField of 1 writes into the start date input, and any other value writes into the
         * end date input.
         */
        public void DateDialog(final int dateField) {
            calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                            if (dateField == 1) {
                                // monthOfYear is zero-based, so one is added and both month and
                                // day are padded to two digits to keep yyyy-MM-dd; monthOfYear 2
                                // with dayOfMonth 5 gives the suffix -03-05.
                                int mon = monthOfYear + 1;
                                if (mon < 10) {
                                    ed_start_date.setText(year + "-" + "0" + mon + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                } else {
                                    ed_start_date.setText(year + "-" + mon + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                }
                            } else {
                                // Same formatting as the start date, written into the end date
                                // input.
                                int mon = monthOfYear + 1;
                                if (mon < 10) {
                                    ed_end_date.setText(year + "-" + "0" + mon + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                } else {
                                    ed_end_date.setText(year + "-" + mon + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                }
                            }
                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }

    /**
     * Loads jobs and users in one request: rows is returned as the result, and users reaches
     * onPostExecute through its field.
     */
    class ListMyJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        JSONObject jsonObject, jsonObject2, jsonObject3;
        JSONArray jsonArray, jsonArray2;
        // Filled in the background and handed to the adapters' lists on the main thread.
        ArrayList<JSONObject> rows = new ArrayList<>(), users = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays on until onPostExecute, which runs after success and after every
            // caught failure.
            swipeRefreshLayout.setRefreshing(true);
            // Every caller has just emptied the lists.
            jopPoolAdapter.notifyDataSetChanged();
            jobPoolNameAdapter.notifyDataSetChanged();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... data) {

            try {

                // KEY and USER_ID are always sent. A caller must pass all six strings, non-null;
                // fewer would throw ArrayIndexOutOfBoundsException, which the generic catch turns
                // into an empty result.
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY", "jobpool");
                map.put("USER_ID", sharedPreferences.getString("user_id", ""));
                if (data[0].length() > 0) {
                    map.put("DATE", data[0]);
                }
                if (data[1].length() > 0) {
                    map.put("END_DATE", data[1]);
                }
                if (data[2].length() > 0) {
                    map.put("JOB_NO", data[2]);
                }
                if (data[3].length() > 0) {
                    map.put("BKG_NO", data[3]);
                }
                if (data[4].length() > 0) {
                    map.put("CS_USER", data[4]);
                }
                if (data[5].length() > 0) {
                    map.put("CUSTOMER", data[5]);
                }
                // A blocking call, allowed here because doInBackground runs off the main thread.
                String response = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", map);

                Log.i("Response", "" + response);

                // A null or non-JSON body throws here, and both lists come back empty.
                jsonObject = new JSONObject(response);
                JobPoolFragment.this.response = jsonObject.getString("response");
                Log.i("message", "" + JobPoolFragment.this.response);
                // Any value other than "Success" skips the jobs, but users are still parsed below.
                if (JobPoolFragment.this.response.equalsIgnoreCase("Success")) {
                    jsonArray = jsonObject.getJSONArray("data");
                    Log.i("jsonArray", "" + jsonArray);
                    if (jsonArray.length() != 0) {
                        total = jsonObject.getString("totalItems");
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

                // Users are read whatever the status. If "users" is missing, the JSONException
                // comes after rows were filled, so the jobs are still returned and only the users
                // list is empty.
                jsonArray2 = jsonObject.getJSONArray("users");
                Log.i("jsonArray", "" + jsonArray2);
                if (jsonArray2.length() != 0) {
                    for (int j = 0; j < jsonArray2.length(); j++) {
                        jsonObject3 = jsonArray2.getJSONObject(j);
                        users.add(jsonObject3);
                    }
                    Log.i("jsonObject3", "" + jsonObject3);
                    Log.i("list", "" + users);
                } else {
                    users.clear();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rows gathered before any exception are still returned, so a partial parse can still
            // show jobs.
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> jsonObjects) {
            super.onPostExecute(jsonObjects);
            // The adapters' lists are replaced here on the main thread, never from doInBackground.
            list.clear();
            list.addAll(jsonObjects);
            nameList.clear();
            nameList.addAll(users);
            Log.i("JobList", list.toString());
            swipeRefreshLayout.setRefreshing(false);
            // The users list is made visible even when it has no entries.
            recyclerView_jop_name.setVisibility(View.VISIBLE);
            jopPoolAdapter.notifyDataSetChanged();
            jobPoolNameAdapter.notifyDataSetChanged();

            // Only a non-empty result makes the job list visible; otherwise the total reads 0 and
            // the list keeps its current visibility.
            if (jsonObjects.size() != 0) {
                recyclerView_job_pool.setVisibility(View.VISIBLE);
                tx_total.setText("Total Jobs yet assigned - " + total);
            } else {
                tx_total.setText("Total Jobs yet assigned - 0");
            }
        }
    }

    /**
     * key picks the path: "clearjob" opens the image screen, and any other key posts at once
     * through PickJobAsy with status as STATUS.
     */
    public void alertPickJob(String msg, final String key, final String userID, final String jobID, final String status) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(customerDialog);
        builder.setMessage(msg);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing sends no request here; it only opens PickImageActivity with the job id
                // under request code 80, which onActivityResult matches.
                if (key.equalsIgnoreCase("clearjob")) {
                    Intent intent = new Intent(getActivity(), PickImageActivity.class);
                    intent.putExtra("job_id", jobID);
                    startActivityForResult(intent, 80);
                } else {
                    // The argument order maps to KEY, USER_ID, JOB_ID and STATUS in
                    // PickJobAsy.doInBackground.
                    new PickJobAsy().execute(key, userID, jobID, status);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with code 80 reloads; a cancelled image screen leaves the list as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 80) {
            list.clear();
            nameList.clear();
            // Unlike the other reload paths, this one does not hide the users list first.
            new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no, cs_user, customer);
        }
    }

    /**
     * Posts a pick request; it returns the fragment's own list only so that onPostExecute can
     * clear it.
     */
    class PickJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... data) {
            // Set first so that a failed request or unparsable reply still leaves this text for
            // the toast.
            JobPoolFragment.this.response = "Unable to connect to server";
            try {

                HashMap<String, String> map = new HashMap<>();
                map.put("KEY", data[0]);
                map.put("USER_ID", data[1]);
                map.put("JOB_ID", data[2]);
                map.put("STATUS", data[3]);

                String response = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", map);
                Log.i("Response", "" + response);

                jsonObject = new JSONObject(response);
                JobPoolFragment.this.response = jsonObject.getString("response");
                Log.i("message", "" + JobPoolFragment.this.response);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This is the shared list object itself, not a copy made here.
            return list;

        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> jsonObjects) {
            super.onPostExecute(jsonObjects);
            progressDialog.dismiss();
            if (getActivity() != null) // the page may have been left while the request ran
                Toast.makeText(getActivity(), "" + JobPoolFragment.this.response, Toast.LENGTH_SHORT).show();

            // jsonObjects is the fragment's list, so this empties the shown jobs; the next task's
            // onPreExecute notifies the adapter.
            jsonObjects.clear();
            nameList.clear();
            // The reload runs whether the pick succeeded or failed, using the current filters.
            new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no, cs_user, customer);
        }
    }

}
