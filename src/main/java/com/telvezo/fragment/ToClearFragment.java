/*
 * Shows the current user's "to clear" job list, fetched by posting to a remote operation API, and
 * lets the user filter it, refresh it and act on one job. onCreateView wires the views and starts
 * ListMyJobAsy with the six filter strings. That task replaces the contents of the shared list the
 * adapter displays. Tapping a row opens a confirmation dialog. Role 28 goes on to launchPickImage,
 * and onActivityResult reloads the list. Other roles post a removal through PickJobAsy, which
 * reloads the list afterwards. FilterDialog writes the fragment's filter fields, and every later
 * reload reads them.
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
import com.telvezo.R;
import com.telvezo.adapter.MyJobAdapter;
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

public class ToClearFragment extends Fragment implements App_constant {
    View view;
    RecyclerView recycler_to_clear;
    ImageView im_filter,im_back;
    SwipeRefreshLayout swipeRefreshLayout;
    MyJobAdapter myJobAdapter;
    HttpHandler httpHandler;
    ConnectionDetector conn;
    boolean value;
    SharedPreferences sharedPreferences;
    /**
     * Filter values are sent with each list request, and an empty string means that filter is left
     * out. They live on the fragment, so pull-to-refresh and the post-action reloads reuse the
     * last submitted filters. customerDialog holds the tapped row's customer name for the dialog
     * title. Both tasks write response.
     */
    String start_time="",end_time="",job_no="",bkg_no="",cs_user="",customer="",operationID,
            jobID, userID,customerDialog="",response="";
    int role;
    ProgressDialog progressDialog;
    /**
     * This is the same instance handed to MyJobAdapter, so it is only ever cleared and refilled in
     * place. Each change has to be followed by notifyDataSetChanged.
     */
    ArrayList<JSONObject> list = new ArrayList<>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_to_clear,container,false);
        recycler_to_clear = view.findViewById(R.id.recycle_to_clear);
        im_filter = view.findViewById(R.id.image_filter);
        im_back = view.findViewById(R.id.image_back);
        httpHandler = new HttpHandler();
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        conn = new ConnectionDetector(getActivity());
        sharedPreferences = getActivity().getSharedPreferences("wizforward", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);

        // The list belongs to the fragment instance, so it can still hold rows from an earlier
        // view when the view is created again.
        list.clear();
        myJobAdapter = new MyJobAdapter(list, getActivity());
        LinearLayoutManager manager = new LinearLayoutManager(getActivity().getApplicationContext());
        recycler_to_clear.setLayoutManager(manager);
        recycler_to_clear.setAdapter(myJobAdapter);

        //internet checking
        value = conn.isConnectingToInternet();
        // When offline, only the alert appears and no task starts, so the list stays empty until a
        // successful refresh.
        if (value == false)
            conn.showAlertDialog(getActivity(), "Internet Connection Failure",
                    "Please check your internet connection");
        else {
            list.clear();
            new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no,cs_user,customer);
        }

        myJobAdapter.setOnClick(new MyJobAdapter.OnItemClick() {
            @Override
            public void onItemClick(int position) {
                try {
                    // A row missing any of these keys throws a JSONException, which the catch
                    // below swallows, so nothing happens on that tap.
                    customerDialog = list.get(position).getString("customer_name");
                    operationID = list.get(position).getString("operation_id");
                    jobID = list.get(position).getString("id");
                    userID = sharedPreferences.getString("user_id","");
                    // role_id is stored as a string. If it is absent or not numeric, parseInt
                    // throws, the catch swallows it, and no dialog opens.
                    role  = Integer.parseInt(sharedPreferences.getString("role_id",""));

                    value = conn.isConnectingToInternet();
                    if (value == false) {
                        conn.showAlertDialog(getActivity(), "Internet Connection Failure",
                                "Please check your internet connection");
                    } else{
                        // The key chosen here ("clearjob" or "removeopr") later picks the branch
                        // in alertPickJob. For removals it is also sent as KEY.
                        if(role == 28){
                            alertPickJob("Are you sure you want to clear this job?","clearjob",userID,jobID);
                        }else {
                            alertPickJob("Are you sure you want to remove this user from this job?", "removeopr",userID,jobID);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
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
            public void onClick(View v) {
                // Goes back by handing a fresh main_fragment with an empty bundle to
                // MainActivity.loadfragment.
                Fragment fragment = new main_fragment();
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                ((MainActivity)getActivity()).loadfragment(fragment);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                value = conn.isConnectingToInternet();

                if (value == false) {
                    // No task runs on this path, so the spinner must be stopped here or it would
                    // keep spinning.
                    swipeRefreshLayout.setRefreshing(false);
                    conn.showAlertDialog(getActivity(), "Internet Connection Failure",
                            "Please check your internet connection");
                } else {
                    list.clear();
                    // The list is hidden until ListMyJobAsy.onPostExecute shows it again with the
                    // new rows.
                    recycler_to_clear.setVisibility(View.INVISIBLE);
                    new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no,cs_user,customer);
                }
            }
        });

        return view;
    }

    /**
     * co9nfirm is the message text and s is the action key. userID and jobID are captured by the
     * Yes listener.
     */
    public void alertPickJob(String co9nfirm,String s,String userID,String jobID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(customerDialog);
        builder.setMessage(co9nfirm);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing does not post here. It passes the job id and this fragment to
                // launchPickImage, so any result comes back through onActivityResult.
                if(s.equalsIgnoreCase("clearjob")) {
                    APPFunctions.launchPickImage(getContext(), ToClearFragment.this, jobID);
                }else {
                    new PickJobAsy().execute(s, userID, jobID);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 80 reloads the list with the current filters. Any
        // other result leaves the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 80) {
            list.clear();
            new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no, cs_user, customer);
        }
    }

    /**
     * Expects its arguments in the order key, user id, job id. The returned list is not read by
     * onPostExecute.
     */
    class PickJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>>{
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... strings) {
            // Preset so that if the request or the parsing fails, this text is what the toast
            // shows.
            response = "Unable to connect to server";
            try{
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("KEY",strings[0]);
                hashMap.put("USER_ID",strings[1]);
                hashMap.put("JOB_ID",strings[2]);
                String data = httpHandler.sendPostRequest("https://wizforwarding.example/api_operation_v3",hashMap);
                Log.i("Response",""+data);
                // If sendPostRequest yields null or non-JSON text, this throws. One of the catches
                // below takes it and response keeps its preset text.
                jsonObject = new JSONObject(data);
                response = jsonObject.getString("response");
                Log.i("message",""+response);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            if (getActivity() != null) // the page may have been left while the request ran
                Toast.makeText(getActivity(), ""+response, Toast.LENGTH_SHORT).show();
            list.clear();
            // The list reloads after every action, successful or not, so the screen reflects the
            // server state.
            new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no,cs_user,customer);
        }
    }

    /**
     * Posts the "toclear" query with the filters and builds the rows in the background.
     * onPostExecute then swaps them into the adapter's list on the main thread.
     */
    class ListMyJobAsy extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        JSONObject jsonObject,jsonObject2;
        JSONArray jsonArray;
        // Filled in the background and handed to the adapter's list on the main thread.
        ArrayList<JSONObject> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh spinner even for loads not started by a swipe. onPostExecute turns
            // it off.
            swipeRefreshLayout.setRefreshing(true);
            myJobAdapter.notifyDataSetChanged(); // every caller has just emptied the list
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... strings) {
            try {
                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("KEY", "toclear");
                hash.put("USER_ID",sharedPreferences.getString("user_id",""));
                // Argument positions follow every execute call: start date, end date, job no,
                // booking no, CS user, customer. For example, with only job_no set, the map holds
                // KEY, USER_ID and JOB_NO.
                if (strings[0].length()>0) {
                    hash.put("DATE", strings[0]);
                }
                if (strings[1].length()>0) {
                    hash.put("END_DATE", strings[1]);
                }
                if (strings[2].length()>0) {
                    hash.put("JOB_NO", strings[2]);
                }
                if (strings[3].length()>0) {
                    hash.put("BKG_NO", strings[3]);
                }
                if (strings[4].length()>0) {
                    hash.put("CS_USER", strings[4]);
                }
                if (strings[5].length()>0) {
                    hash.put("CUSTOMER", strings[5]);
                }
                String data = httpHandler.sendPostRequest("https://wizforwarding.example/api_operation_v3",hash);
                Log.i("Response",""+data);
                jsonObject = new JSONObject(data);
                response = jsonObject.getString("response");
                Log.i("message",""+response);
                // Only a response equal to "Success", ignoring case, fills rows. Any other
                // response leaves rows empty, so the displayed list is emptied.
                if (response.equalsIgnoreCase("Success")) {
                    jsonArray = jsonObject.getJSONArray("data");
                    Log.i("jsonArray",""+jsonArray);
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject2 = jsonArray.getJSONObject(i);
                            rows.add(jsonObject2);
                        }
                        Log.i("jsonObject2",""+jsonObject2);
                        Log.i("list",""+rows);
                    }else{
                        rows.clear();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            // If an exception is thrown mid-loop, the rows added before it are still returned and
            // shown.
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> aVoid) {
            super.onPostExecute(aVoid);
            // The list is replaced in place rather than reassigned, because the adapter holds this
            // exact instance.
            list.clear();
            list.addAll(aVoid);
            recycler_to_clear.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            myJobAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Edits the fragment's filter fields directly. Only Submit triggers a reload.
     */
    public class FilterDialog extends Dialog {
        public Dialog dialog;
        EditText ed_start_date, ed_end_date,ed_booking_no,ed_cs,ed_customer,ed_job_no;
        TextView tx_reset,tx_submit;
        private int mYear, mMonth, mDay;
        public FilterDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.filter_dialog1);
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

            // Pre-fills the fields with the current filters, so reopening the dialog shows what
            // was last submitted or reset.
            ed_start_date.setText(start_time);
            ed_end_date.setText(end_time);
            ed_job_no.setText(job_no);
            ed_booking_no.setText(bkg_no);
            ed_cs.setText(cs_user);
            ed_customer.setText(customer);

            tx_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset clears the fragment's filters and the fields but starts no request.
                    // The old results stay on screen until Submit or a refresh.
                    start_time = "";
                    end_time = "";
                    job_no = "";
                    bkg_no = "";
                    cs_user = "";
                    customer ="";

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
                    // Copies the fields into the fragment's filters before reloading. Free-typed
                    // text is sent as entered.
                    start_time = ed_start_date.getText().toString();
                    end_time = ed_end_date.getText().toString();
                    job_no = ed_job_no.getText().toString();
                    bkg_no = ed_booking_no.getText().toString();
                    cs_user = ed_cs.getText().toString();
                    customer = ed_customer.getText().toString();
                    list.clear();
                    recycler_to_clear.setVisibility(View.INVISIBLE);
                    new ListMyJobAsy().execute(start_time, end_time, job_no, bkg_no,cs_user,customer);
                    dismiss();
                }
            });
        }

        /**
         * dateType 1 fills the start field and any other value fills the end field. The picker
         * opens on the current date.
         */
        public void DateDialog(final int dateType) {
            calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            if (dateType == 1) {
                                // DatePicker months are zero-based, so 1 is added. Single-digit
                                // months and days get a leading zero to keep the yyyy-MM-dd shape.
                                // For example, month index 2 and day 7 become "03" and "07".
                                if (monthOfYear + 1 < 10) {
                                    ed_start_date.setText(year + "-" + "0" + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                } else {
                                    ed_start_date.setText(year + "-" + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                }
                            } else {
                                if (monthOfYear + 1 < 10) {
                                    ed_end_date.setText(year + "-" + "0" + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                } else {
                                    ed_end_date.setText(year + "-" + (monthOfYear + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                                }
                            }
                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }
}
