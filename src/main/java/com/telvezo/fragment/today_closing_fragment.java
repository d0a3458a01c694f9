/*
 * Shows today's closing jobs from an operations server, with totals, and lets the user act on a
 * job by tapping its row. ListMyJobAsy posts the current filter fields and refills the shared list
 * behind the adapter. It runs on first display, on swipe-refresh, after a filter submit, after
 * each job action and after an OK activity result. A tap picks a dialog key and target status from
 * the stored role and the row's operation fields. alertPickJob then asks for confirmation before
 * PickJobAsy posts the change or an image pick is launched. Filter values live in fragment fields,
 * so they apply to every reload until reset or changed.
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
import com.telvezo.adapter.Today_closing_adapter;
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

public class today_closing_fragment extends Fragment implements App_constant {
    View view;
    ImageView im_filter, im_back;
    TextView tx_total_job, tx_total_west, tx_total_north;
    RecyclerView recycle_closing;
    Today_closing_adapter today_closing_adapter;
    /**
     * The six filter values sent with every list request, in this order. An empty value leaves its
     * parameter out of the request, except the start date, which is always sent as DATE.
     */
    String start_time="", end_time="",job_no="",bkg_no="",cs_user="",customer="";
    SharedPreferences sharedPreferences;
    /**
     * response holds the last server message; both background tasks write it and PickJobAsy shows
     * it as a toast. customerDialog is the title of the next confirm dialog, taken from the tapped
     * row. The total_ values are set in the background and shown only after a non-empty load.
     */
    String customerDialog="",response="",userID,operationID,jobID,total_job,total_west,total_north;
    /**
     * The same instance is handed to the adapter at creation, and it is only cleared or refilled
     * in place, so the adapter's notifyDataSetChanged calls reflect each reload.
     */
    ArrayList<JSONObject> list=new ArrayList<>();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Calendar calendar = Calendar.getInstance();
    ProgressDialog progressDialog;
    HttpHandler httpHandler;
    ConnectionDetector conn;
    /**
     * Last connectivity result, re-read before each network action starts.
     */
    boolean value;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Parsed from the stored role_id on every tap, not once at creation.
     */
    int role;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.today_closing_page, container, false);

        tx_total_job=view.findViewById(R.id.total_close_job);
        tx_total_west=view.findViewById(R.id.total_westport);
        tx_total_north=view.findViewById(R.id.total_northport);
        recycle_closing=view.findViewById(R.id.today_closing_recycle);
        im_filter=view.findViewById(R.id.image_filter);
        im_back=view.findViewById(R.id.image_back);
        httpHandler=new HttpHandler();
        swipeRefreshLayout=view.findViewById(R.id.swipe);
        conn=new ConnectionDetector(getActivity());
        sharedPreferences=getActivity().getSharedPreferences("wizforward", Context.MODE_PRIVATE);
        // Shared by PickJobAsy only; it cannot be cancelled, so the user must wait while a job
        // action is posted.
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);

        // list is a field, so if the view is recreated for the same fragment, rows from the
        // earlier view would otherwise still be there.
        list.clear();
        today_closing_adapter=new Today_closing_adapter(list,getActivity());
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity().getApplicationContext());
        recycle_closing.setLayoutManager(layoutManager);
        recycle_closing.setAdapter(today_closing_adapter);

        value=conn.isConnectingToInternet();
        // When offline, only an alert is shown and no request starts, so the list stays empty
        // until a refresh or filter submit.
        if(!value){
            conn.showAlertDialog(getActivity(),"Internet Connection Failure","Please check your internet connection");
        }
        else{
            list.clear();
            new ListMyJobAsy().execute(start_time, end_time,job_no,bkg_no,cs_user,customer);
        }

        today_closing_adapter.setOnClick(new Today_closing_adapter.OnItemClick() {
            @Override
            public void onItemClick(int pos) {
                value=conn.isConnectingToInternet();
                if(!value){
                    conn.showAlertDialog(getActivity(),"Internet Connection Failure","Please check your internet connection");
                }
                else {
                    try {
                        // getString throws JSONException when a key is missing; the catch below
                        // then ignores the tap, so no dialog appears.
                        final String image_url = list.get(pos).getString("operation_file");
                        String operationstatus = list.get(pos).getString("operation_status");
                        customerDialog = list.get(pos).getString("customer_name");
                        operationID = list.get(pos).getString("operation_id");
                        role = Integer.parseInt(sharedPreferences.getString("role_id", ""));
                        jobID = list.get(pos).getString("id");
                        userID = sharedPreferences.getString("user_id", "");

                        // For role 28, a row not yet cleared moves through a sequence. An unowned
                        // row gives pickjob with status Picked; a row owned by another user gives
                        // pickjobreplace with no status. For the user's own row, an empty status
                        // goes to Picked, Picked to Checked, Checked to Submitted, and Submitted
                        // gives clearjob. Rows with "Cleared Job" or any other status do nothing.
                        if(role == 28) {
                            String operation_id = list.get(pos).getString("operation_id");
                            if(!operationstatus.equalsIgnoreCase("Cleared Job")) {
                                if (operation_id.equalsIgnoreCase("")) {
                                    alertPickJob("pickjob", "Are you sure you want to pick this job?", "Picked", userID, jobID);
                                } else if (!operation_id.equalsIgnoreCase(userID)) {
                                    alertPickJob("pickjobreplace", "Are you sure you want to pick this job?", "", userID, jobID);
                                } else if (operationstatus.equalsIgnoreCase("")) {
                                    alertPickJob("pickjob", "Are you sure you want to pick this job?", "Picked", userID, jobID);
                                } else if (operationstatus.equalsIgnoreCase("Picked")) {
                                    // The only step whose confirmation text comes from a string
                                    // resource instead of a literal.
                                    alertPickJob("pickjob", getString(R.string.checked_details), "Checked", userID, jobID);
                                } else if (operationstatus.equalsIgnoreCase("Checked")) {
                                    alertPickJob("pickjob", "Are you sure you want to submit this job?", "Submitted", userID, jobID);
                                } else if (operationstatus.equalsIgnoreCase("Submitted")) {
                                    if (userID.equalsIgnoreCase(operation_id)) {
                                        alertPickJob("clearjob", "Are you sure you want to clear this job?", "", userID, jobID);
                                    } else if(!operation_id.equalsIgnoreCase("")){
                                        alertPickJob("pickjobreplace", "Are you sure you want to pick this job?", "", userID, jobID);
                                    }else {
                                        alertPickJob("pickjob", "Are you sure you want to pick this job?", "", userID, jobID);
                                    }
                                }
                            }
                        }
                        else {
                            // For every other role, a cleared row opens its uploaded image full
                            // screen, or toasts when no image name is stored. Any other non-empty
                            // status offers removing the operation user, and an empty status does
                            // nothing.
                            if (operationstatus.equalsIgnoreCase("Cleared Job")) {
                                Log.i("ClosingImage",role+" "+operationstatus+" "+image_url);
                                if(image_url!=null) {
                                    if (!image_url.equals("")) {
                                        APPFunctions.launchFullScreenImage(getActivity(), today_closing_fragment.this, image_url);
                                    }else {
                                        Toast.makeText(getContext(),"Image not uploaded", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else {
                                    Toast.makeText(getContext(),"Image not uploaded", Toast.LENGTH_SHORT).show();
                                }

                            } else if (!operationstatus.equalsIgnoreCase("")) {
                                alertPickJob("removeopr", "Are you sure you want to remove the operation user from this job?", "", userID, jobID);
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
            public void onClick(View v) {
                // The dialog reads the current filter fields when it is created, so it opens
                // pre-filled with the active filter.
                new FilterDialog(getActivity()).show();
            }
        });

        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back by asking the host activity to load a new main_fragment with an empty
                // argument bundle; the cast requires the host to be MainActivity.
                Fragment fragment = new main_fragment();
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                ((MainActivity)getActivity()).loadfragment(fragment);


            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                value=conn.isConnectingToInternet();
                // The spinner is stopped here because, when offline, no task runs to stop it.
                if(!value){
                    swipeRefreshLayout.setRefreshing(false);
                    conn.showAlertDialog(getActivity(),"Internet Connection Failure","Please check your internet connection");
                }
                else {
                    list.clear();
                    // The list stays hidden until ListMyJobAsy.onPostExecute makes it visible
                    // again.
                    recycle_closing.setVisibility(View.INVISIBLE);
                    new ListMyJobAsy().execute(start_time, end_time,job_no,bkg_no,cs_user,customer);
                }
            }
        });

        return view;
    }

    /**
     * Builds the confirm dialog for one job action. Its title is customerDialog, so the tap
     * handler must set that before calling. On Yes, clearjob starts an image pick, and the reload
     * happens through onActivityResult. Every other key runs PickJobAsy with key, status, user and
     * job in that order.
     */
    public void alertPickJob(final String key, String message, final String status, final String userID, final String jobID) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(customerDialog);
        alert.setMessage(message);

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(key.equalsIgnoreCase("clearjob")) {
                    APPFunctions.launchPickImage(getContext(),today_closing_fragment.this, jobID);
                }else {
                    new PickJobAsy().execute(key, status, userID, jobID);
                }
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads with the current filter only when the result is OK and the request code is 80;
        // any other result leaves the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 80) {
            list.clear();
            new ListMyJobAsy().execute(start_time, end_time,job_no,bkg_no,cs_user,customer);
        }
    }

    /**
     * Posts one job action, shows the server's reply, and then always starts a fresh list load,
     * whatever the outcome.
     */
    class PickJobAsy extends AsyncTask<String,Void,ArrayList<JSONObject>>{
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... string) {
//            KEY,JOB_ID,USER_ID,STATUS
            response = "Unable to connect to server";
            // If the request or parsing fails at any point, the default message set just above is
            // the one shown.
            try {
                HashMap<String,String> hashMap=new HashMap<>();
                hashMap.put("KEY",string[0]);
                // An empty status leaves STATUS out. pickjobreplace, clearjob and removeopr are
                // always called with an empty status, so they send only KEY, USER_ID and JOB_ID.
                if (string[1].length() > 0) {
                    hashMap.put("STATUS",string[1]);
                }
                hashMap.put("USER_ID",string[2]);
                hashMap.put("JOB_ID",string[3]);
                String response1 = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", hashMap);
                Log.i("Response",""+response1);
                jsonObject = new JSONObject(response1);
                // A reply without a response key throws here, leaving the default message in
                // place.
                response=jsonObject.getString("response");
                // Only for pickjobreplace, a message field in the reply replaces the plain
                // response text shown to the user.
                if(string[0].equalsIgnoreCase("pickjobreplace")){
                    if(jsonObject.has("message")) {
                        response = jsonObject.getString("message");
                    }
                }
                Log.i("message",""+response);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the fragment's shared list, not data from this request; onPostExecute
            // empties it before reloading.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> jsonObj) {
            super.onPostExecute(jsonObj);
            progressDialog.dismiss();
            if (getActivity() != null) // the page may have been left while the request ran
                Toast.makeText(getActivity(),""+response,Toast.LENGTH_SHORT).show();
            // Emptying the shared list here meets the precondition ListMyJobAsy.onPreExecute
            // depends on.
            jsonObj.clear();
            new ListMyJobAsy().execute(start_time, end_time,job_no,bkg_no,cs_user,customer);
        }

    }

    //get job details
    class ListMyJobAsy extends AsyncTask<String,Void,ArrayList<JSONObject>> {
        JSONObject jsonObject1;
        JSONObject jsonObject2;
        JSONArray jsonArray;
        // Filled in the background and handed to the adapter's list on the main thread.
        ArrayList<JSONObject> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays on until onPostExecute, which runs on every path because
            // doInBackground catches all exceptions.
            swipeRefreshLayout.setRefreshing(true);
            today_closing_adapter.notifyDataSetChanged(); // every caller has just emptied the list
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... string) {

            try {
                HashMap<String,String> hashMap=new HashMap<>();
                // USER_ID always comes from the stored user_id, not from the filter, so each load
                // is scoped to the logged-in user.
                hashMap.put("KEY","closing");
                hashMap.put("USER_ID",sharedPreferences.getString("user_id",""));
                // DATE is sent even when empty; the optional parameters below are left out when
                // empty.
                hashMap.put("DATE",string[0]);
                if (string[1].length() > 0) {
                    hashMap.put("END_DATE",string[1]);
                }
                if (string[2].length() > 0) {
                    hashMap.put("JOB_NO",string[2]);
                }
                if (string[3].length() > 0) {
                    hashMap.put("BKG_NO",string[3]);
                }
                if (string[4].length() > 0) {
                    hashMap.put("CS_USER",string[4]);
                }
                if (string[5].length() > 0) {
                    hashMap.put("CUSTOMER",string[5]);
                }
                String response1 = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", hashMap);
                Log.i("Response",""+response1);

                jsonObject1 = new JSONObject(response1);
                response=jsonObject1.getString("response");
                Log.i("message",""+response);

                // Only a response of "Success", in any letter case, fills rows. Any other reply
                // returns an empty list, and the labels then show zero.
                if(response.equalsIgnoreCase("Success")) {
                    jsonArray = jsonObject1.getJSONArray("data");
                    Log.i("jsonArray",""+jsonArray);
                    if(jsonArray.length()!=0) {
                        // The totals are read before any row is added. If one of these keys is
                        // missing, the throw leaves rows empty, and all three labels show zero.
                        total_job = jsonObject1.getString("totalItems");
                        total_west = jsonObject1.getString("west_port");
                        total_north = jsonObject1.getString("north_port");

                        // If the k-th element is not an object, the exception stops the loop, and
                        // only the rows read before it are returned.
                        for (int k = 0; k < jsonArray.length(); k++) {
                            jsonObject2 = jsonArray.getJSONObject(k);
                            rows.add(jsonObject2);
                        }
                        Log.i("jsonObject2",""+jsonObject2);
                        Log.i("list", "" + rows);
                    }else {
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
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> jsonObj) {
            super.onPostExecute(jsonObj);
            // The background result replaces the adapter's rows here, on the main thread, instead
            // of during doInBackground.
            list.clear();
            list.addAll(jsonObj);
            swipeRefreshLayout.setRefreshing(false);
            recycle_closing.setVisibility(View.VISIBLE);
            today_closing_adapter.notifyDataSetChanged();
            // The zero texts are set explicitly because total_job and the port totals keep their
            // values from the previous load.
            if (jsonObj.size() != 0) {
                tx_total_job.setText("Total today closing - " + total_job);
                tx_total_west.setText("Westport - " + total_west);
                tx_total_north.setText("Northport - " + total_north);
            } else {
                tx_total_job.setText("Total today closing - 0");
                tx_total_west.setText("Westport - 0");
                tx_total_north.setText("Northport - 0");
            }
        }

    }


    /**
     * Edits the fragment's filter fields. Picked dates change only the text boxes, and closing the
     * dialog without Submit leaves the active filter as it was, unless Reset was used.
     */
    public class FilterDialog extends Dialog{
        public Dialog dialog;
        EditText ed_start_date,ed_end_date,ed_booking_no,ed_cs,ed_customer,ed_job_no;
        TextView tx_reset,tx_submit;
        private int mYear;
        private int mMonth;
        private int mDay;

        public FilterDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.filter_dialog1);

            ed_start_date=findViewById(R.id.edit_start_date);
            ed_end_date=findViewById(R.id.edit_end_date);
            ed_booking_no=findViewById(R.id.edit_booking_no);
            ed_cs=findViewById(R.id.edit_cs);
            ed_customer=findViewById(R.id.edit_customer);
            ed_job_no=findViewById(R.id.edit_job_no);

            tx_reset=findViewById(R.id.text_reset);
            tx_submit=findViewById(R.id.text_submit);

            ed_start_date.setText(start_time);
            ed_end_date.setText(end_time);
            ed_job_no.setText(job_no);
            ed_booking_no.setText(bkg_no);
            ed_cs.setText(cs_user);
            ed_customer.setText(customer);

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

            // Reset clears the fragment fields at once and starts no reload. The cleared filter
            // takes effect on the next refresh or reload, even if the dialog is then closed
            // without submitting.
            tx_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start_time="";
                    end_time="";
                    job_no="";
                    bkg_no="";
                    cs_user="";
                    customer="";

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
                public void onClick(View v) {
                    // The typed text becomes the active filter before the reload, so refreshes and
                    // reloads after a job action keep using it.
                    start_time=ed_start_date.getText().toString();
                    end_time=ed_end_date.getText().toString();
                    job_no=ed_job_no.getText().toString();
                    bkg_no=ed_booking_no.getText().toString();
                    cs_user=ed_cs.getText().toString();
                    customer=ed_customer.getText().toString();


                    list.clear();
                    recycle_closing.setVisibility(View.INVISIBLE);
                    new ListMyJobAsy().execute(start_time, end_time,job_no,bkg_no,cs_user,customer);

                    dismiss();
                }
            });
        }

        /**
         * Opens the date picker at today's date each time, not at the date already in the box. A
         * d_type of 1 fills the start date and any other value fills the end date.
         */
        public void DateDialog(final int d_type){
            calendar= Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    if(d_type==1){
                        // The picker's month is zero-based, so one is added and values below ten
                        // get a leading zero. For example, month 2 is written as "03" and month 11
                        // as "12".
                        if (month + 1 < 10) {
                            ed_start_date.setText(year + "-0" + (month + 1) + "-" + day);
                        } else {
                            ed_start_date.setText(year + "-" + (month + 1) + "-" + day);
                        }
                    }
                    else {
                        if (month + 1 < 10) {
                            ed_end_date.setText(year + "-0" + (month + 1) + "-" + day);
                        } else {
                            ed_end_date.setText(year + "-" + (month + 1) + "-" + day);
                        }
                    }
                }
            }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }
}
