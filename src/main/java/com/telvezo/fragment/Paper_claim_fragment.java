/*
 * Shows a paper-claim summary whose content depends on the stored role id: role 28 gets one set of
 * user totals, and any other role gets operator-wide totals, a per-user list and a filter. Each
 * load posts a claim request through HttpHandler on an AsyncTask. The JSON is parsed in the
 * background into fields shared with the fragment, and onPostExecute writes those fields into
 * labels on the main thread. The operation id and the start and end dates live in fragment fields,
 * so values chosen in FilterDialog are reused by later swipe refreshes. The operator list that
 * feeds the filter spinner is fetched separately and reveals the filter icon when it arrives.
 */
package com.telvezo.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvezo.MainActivity;
import com.telvezo.R;
import com.telvezo.adapter.PaperClaimAdapter;
import com.telvezo.constant.App_constant;
import com.telvezo.utility.ConnectionDetector;
import com.telvezo.utility.Contact;
import com.telvezo.utility.HttpHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Paper_claim_fragment extends Fragment implements App_constant
{
    TextView tx_date,tx_operator,tx_import,tx_export,tx_import2,tx_export2,tx_north,tx_west,tx_total,tx_total_claim,tx_total_claim2;
    RecyclerView recycle_paper_claim;
    ImageView im_back,im_filter;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout ly_op,ly_operator,ly_user;
    HttpHandler  httpHandler;
    ConnectionDetector conn;
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    /**
     * Holds the latest connectivity check, which is repeated before every initial or
     * swipe-triggered load.
     */
    boolean value;
    int role;
    PaperClaimAdapter paperClaimAdapter;
    /**
     * Backing list handed to PaperClaimAdapter; it is always cleared and refilled in place so the
     * adapter keeps working on the same reference.
     */
    ArrayList<JSONObject> list = new ArrayList<>();
    /**
     * Operator entries passed by reference to FilterDialog; OperationListAsy rebuilds it with a
     * blank entry at index 0.
     */
    ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * The result fields are written by the tasks' doInBackground and read in their onPostExecute;
     * start_time and end_time stay empty until the filter submits, so early loads send empty
     * START_DATE and END_DATE.
     */
    String response,total_claim,total,start_time="",end_time="",date,export,imports,westport,northport;
    /**
     * Sent as OP_ID; empty until a spinner item is chosen, and choosing the blank first entry sets
     * it back to empty.
     */
    String operation = "";
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.paper_summary_page,container,false);
        httpHandler = new HttpHandler();

        tx_date = view.findViewById(R.id.text_date);
        tx_operator = view.findViewById(R.id.text_opr);
        tx_export = view.findViewById(R.id.text_export);
        tx_export2 = view.findViewById(R.id.text_export2);
        tx_import = view.findViewById(R.id.text_import);
        tx_import2 = view.findViewById(R.id.text_import2);
        tx_north = view.findViewById(R.id.text_north);
        tx_west = view.findViewById(R.id.text_west);
        tx_total = view.findViewById(R.id.text_total);
        tx_total_claim = view.findViewById(R.id.text_total_claim);
        tx_total_claim2 = view.findViewById(R.id.text_total_claim2);

        recycle_paper_claim = view.findViewById(R.id.recycle_paper_claim);

        im_filter = view.findViewById(R.id.image_filter);
        im_back = view.findViewById(R.id.image_back);
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        ly_op = view.findViewById(R.id.layout_op);
        ly_operator = view.findViewById(R.id.layout_operator);
        ly_user = view.findViewById(R.id.layout_user);

        conn = new ConnectionDetector(getActivity());
        // The preferences supply user_id for the requests, role_id for choosing the view and
        // display_name for the operator label.
        sharedPreferences = getActivity().getSharedPreferences("wizforward",Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        // Together with the next calls this keeps the dialog up until PaperClaimUserAsy dismisses
        // it; the operator tasks never show it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);

        // The list field outlives the view, so clearing here drops rows left from an earlier view
        // of the same fragment instance.
        list.clear();
        paperClaimAdapter = new PaperClaimAdapter(list,getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recycle_paper_claim.setLayoutManager(layoutManager);
        recycle_paper_claim.setAdapter(paperClaimAdapter);

        date = sdf2.format(calendar.getTime());

        Calendar cal = Calendar.getInstance();
        // The three-letter year pattern still prints the full year, and hh with aa gives a 12-hour
        // clock with an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy , hh:mm aa");
        String strDate = sdf.format(cal.getTime());
        tx_date.setText(""+strDate);

        tx_operator.setText(""+sharedPreferences.getString("display_name",""));

        value = conn.isConnectingToInternet();
        // Without a connection only an alert is shown; no task starts, so the panels keep their
        // layout visibility and nothing is fetched.
        if(!value)
        {
            conn.showAlertDialog(getActivity(),"Internet Connection Failure","Please check your internet connection");
        }
        else
        {
            list.clear();
            // parseInt needs role_id to hold a number; when the key is absent the default "" is
            // rejected with NumberFormatException.
            role = Integer.parseInt(sharedPreferences.getString("role_id",""));
            Log.i("RoleID",""+role);

            // Every panel and the filter icon start hidden; each task reveals only its own views
            // once its data arrives.
            ly_op.setVisibility(View.GONE);
            im_filter.setVisibility(View.INVISIBLE);
            ly_operator.setVisibility(View.GONE);
            ly_user.setVisibility(View.GONE);

            // Role 28 gets only the user totals, and since OperationListAsy never runs for it, the
            // filter icon stays invisible.
            if(role == 28)
            {
                new PaperClaimUserAsy().execute(operation,start_time,end_time);
            }
            else
            {
                new PaperClaimOperatorAsy().execute(operation,start_time,end_time);
                new OperationListAsy().execute();
            }
        }

        im_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // An invisible view takes no clicks, so this normally runs only after
                // OperationListAsy has filled contacts.
                FilterDialog filterDialog = new FilterDialog(getActivity(),contacts);
                filterDialog.show();
            }
        });

        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this screen through MainActivity with an empty argument bundle.
                Fragment fragment = new main_fragment();
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).loadfragment(fragment);
            }
        });

        // Repeats the initial load, but with the current operation, start_time and end_time, so an
        // applied filter survives a refresh.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                value = conn.isConnectingToInternet();
                if(!value)
                {
                    // No task will start, so the spinner has to be stopped here or it would keep
                    // spinning.
                    swipeRefreshLayout.setRefreshing(false);
                    conn.showAlertDialog(getActivity(),"Internet Connection Failure","Please check your internet connection");
                }
                else
                {
                    list.clear();
                    role = Integer.parseInt(sharedPreferences.getString("role_id",""));
                    Log.i("RoleID",""+role);

                    ly_op.setVisibility(View.GONE);
                    im_filter.setVisibility(View.INVISIBLE);
                    ly_operator.setVisibility(View.GONE);
                    ly_user.setVisibility(View.GONE);

                    if(role == 28)
                    {
                        new PaperClaimUserAsy().execute(operation,start_time,end_time);
                    }
                    else
                    {
                        new PaperClaimOperatorAsy().execute(operation,start_time,end_time);
                        new OperationListAsy().execute();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Loads one user's totals; the list it returns is the fragment's own list, unchanged, and the
     * results travel through the shared fields instead.
     */
    class PaperClaimUserAsy extends AsyncTask<String,Void,ArrayList<JSONObject>>
    {
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both indicators are turned off again in onPostExecute.
            swipeRefreshLayout.setRefreshing(true);
            progressDialog.show();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... values)
        {
            try
            {
                HashMap<String,String> map = new HashMap<>();
                map.put("KEY","claim");
                map.put("USER_ID",sharedPreferences.getString("user_id",""));
                // Argument order is operation, start date, end date, matching every execute call.
                map.put("OP_ID",values[0]);
                map.put("START_DATE",values[1]);
                map.put("END_DATE",values[2]);
                String result = httpHandler.sendPostRequest("https://operations.example/api_operation_v3",map);
                Log.i("Response",""+result);
                jsonObject = new JSONObject(result);
                response = jsonObject.getString("response");
                Log.i("message",""+response);

                // On any other response the four fields keep their previous values.
                if(response.equalsIgnoreCase("Success"))
                {
                    export = jsonObject.getString("export");
                    imports = jsonObject.getString("import");
                    total = jsonObject.getString("total");
                    total_claim = jsonObject.getString("total_claim");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Any exception is only printed, so onPostExecute still runs and shows whatever the
            // fields last held; concatenating a never-set field prints null.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> list)
        {
            super.onPostExecute(list);
            swipeRefreshLayout.setRefreshing(false);
            progressDialog.dismiss();

            // The user panel becomes visible only here, after the totals have been written.
            tx_export2.setText("EXPORT = "+export);
            tx_import2.setText("IMPORT = "+imports);
            tx_total.setText("TOTAL = "+total);
            tx_total_claim2.setText("TOTAL PAPER CLAIM = "+total_claim);

            ly_user.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads operator-wide totals plus one row per user, and replaces the adapter's rows only on
     * the main thread.
     */
    class PaperClaimOperatorAsy extends AsyncTask<String,Void,ArrayList<JSONObject>>
    {
        JSONObject jsonObject,jsonObject2;
        JSONArray jsonArray;
        // Filled in the background and handed to the adapter's list on the main thread.
        ArrayList<JSONObject> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
            paperClaimAdapter.notifyDataSetChanged(); // every caller has just emptied the list
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... values)
        {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY", "claim");
                map.put("USER_ID", sharedPreferences.getString("user_id", ""));
                map.put("OP_ID", values[0]);
                map.put("START_DATE", values[1]);
                map.put("END_DATE", values[2]);
                String result = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", map);
                Log.i("Response", "" + result);
                jsonObject = new JSONObject(result);
                response = jsonObject.getString("response");
                // These totals are read before the success check, so a missing key throws
                // JSONException, skips the users array and leaves rows empty.
                export = jsonObject.getString("export_total");
                imports = jsonObject.getString("import_total");
                westport = jsonObject.getString("west_port_total");
                northport = jsonObject.getString("north_port_total");
                total_claim = jsonObject.getString("grand_total_claim");
                Log.i("message", ""+response);

                if (response.equalsIgnoreCase("Success"))
                {
                    // Each element of users is kept as a raw JSONObject for the adapter to render.
                    jsonArray = jsonObject.getJSONArray("users");
                    Log.i("jsonArray",""+jsonArray);

                    // An empty array leaves rows empty, so the adapter list is emptied in
                    // onPostExecute.
                    if(jsonArray.length() != 0)
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            jsonObject2 = jsonArray.getJSONObject(i);
                            rows.add(jsonObject2);
                        }
                        Log.i("jsonObject2",""+jsonObject2);
                        Log.i("list",""+rows);
                    }
                    else
                    {
                        rows.clear();
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Returns rows even after an exception, so a failed request clears the list instead of
            // keeping stale rows.
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> list) {
            super.onPostExecute(list);
            // The parameter shadows the field, so the outer list is named explicitly; copying here
            // rather than in doInBackground keeps the adapter's data changing only on the main
            // thread.
            Paper_claim_fragment.this.list.clear();
            Paper_claim_fragment.this.list.addAll(list);
            swipeRefreshLayout.setRefreshing(false);
            paperClaimAdapter.notifyDataSetChanged();
            // Restores the list that a filter submit hides while the request runs.
            recycle_paper_claim.setVisibility(View.VISIBLE);
            ly_op.setVisibility(View.VISIBLE);
            ly_operator.setVisibility(View.VISIBLE);
            tx_export.setText("TOTAL EXPORT = "+export);
            tx_import.setText("TOTAL IMPORT = "+imports);
            tx_north.setText("TOTAL WESTPORT = "+westport);
            tx_west.setText("TOTAL NORTHPORT = "+northport);
            tx_total_claim.setText("TOTAL CLAIM = "+total_claim);
        }
    }

    /**
     * Fetches the operator choices with KEY opusers; every top-level key and value of the response
     * becomes one spinner entry.
     */
    class OperationListAsy extends AsyncTask<String,Void,ArrayList<Contact>>
    {
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Contact> doInBackground(String... values)
        {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY", "opusers");
                String result = httpHandler.sendPostRequest("https://operations.example/api_operation_v3", map);
                Log.i("Response", "" + result);
                jsonObject = new JSONObject(result);

                Iterator<String> iterator = jsonObject.keys();
                // The list is rebuilt from scratch on each refresh so entries are not duplicated.
                contacts.clear();
                // The blank first entry lets the spinner show "no operator" and maps back to an
                // empty OP_ID.
                contacts.add(new Contact("",""));

                while (iterator.hasNext())
                {
                    String key = iterator.next();
                    Log.i("Key",""+key);
                    // Each Contact is built with the JSON value first and the key second; the ""
                    // prefix turns any value into a string.
                    contacts.add(new Contact(""+jsonObject.getString(key),""+key));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Returns the shared list itself; the caller's reference and the dialog's view of it
            // are the same object.
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> list)
        {
            super.onPostExecute(list);
            // The filter becomes reachable only after this task finishes, even when the request
            // failed and contacts holds just the blank entry or nothing.
            im_filter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets an operator pick an operation and a date range, then reloads the operator view with
     * those values.
     */
    public class FilterDialog extends Dialog
    {
        TextView  tx_reset,tx_submit;
        Spinner spin_operation;
        EditText ed_start_date,ed_end_date;
        private int mYear,mMonth,mDay;
        /**
         * Spinner labels; this field shadows the fragment's list, which is why the submit handler
         * names the outer one explicitly.
         */
        ArrayList<String> list = new ArrayList<>();
        ArrayList<Contact> contacts_list;

        public FilterDialog(Context context,ArrayList<Contact> contacts_list)
        {
            super(context);
            this.contacts_list = contacts_list;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.filter_dialog3);
            ed_start_date = findViewById(R.id.edit_start_date);
            ed_end_date = findViewById(R.id.edit_end_date);
            spin_operation = findViewById(R.id.spinner_operation);

            // Labels are added in contacts_list order, so spinner position i always refers to
            // contacts_list.get(i).
            if(contacts_list.size() != 0)
            {
                for (int i = 0; i < contacts_list.size(); i++)
                {
                    list.add(contacts_list.get(i).getContact_name());
                }
            }
            else
            {
                // With an empty list the spinner has no items and no operation can be picked.
                Toast.makeText(getActivity(),"Operator list is empty",Toast.LENGTH_LONG).show();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, list);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin_operation.setAdapter(adapter);

            tx_reset = findViewById(R.id.text_reset);
            tx_submit = findViewById(R.id.text_submit);

            ed_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateDialog(1);
                }
            });

            ed_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateDialog(2);
                }
            });

            // Prefills the fields with the filter last submitted, or empty if none was.
            ed_start_date.setText(start_time);
            ed_end_date.setText(end_time);

            spin_operation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Runs once when the adapter is set, so opening the dialog immediately sets
                    // operation to the entry at position 0.
                    operation = contacts_list.get(position).getContact_id();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            tx_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset only clears the fragment fields and the dialog; nothing is reloaded
                    // until submit.
                    start_time = "";
                    end_time = "";
                    ed_start_date.setText(start_time);
                    ed_end_date.setText(end_time);
                    // Selecting position 0 again points operation at the blank entry's id.
                    spin_operation.setSelection(0);
                }
            });

            tx_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whatever text is in the fields is sent as is; an empty field sends an empty
                    // date.
                    start_time = ed_start_date.getText().toString();
                    end_time = ed_end_date.getText().toString();
                    // Emptied before the task starts because its onPreExecute notifies the adapter
                    // of the cleared list.
                    Paper_claim_fragment.this.list.clear();
                    recycle_paper_claim.setVisibility(View.INVISIBLE);
                    // Only the operator task is started here; the filter is never reachable for
                    // role 28.
                    new PaperClaimOperatorAsy().execute(operation,start_time,end_time);
                    dismiss();
                }
            });
        }

        /**
         * Opens a date picker on today's date and writes the pick, as yyyy-MM-dd, into the start
         * field for dateType 1 or the end field for anything else.
         */
        public void  DateDialog(final int dateType)
        {
            // Reassigns the fragment's calendar field, so it no longer holds the time from view
            // creation.
            calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                    if (dateType == 1)
                    {
                        // DatePicker months are 0-based, so one is added and padded: month index 2
                        // and day 5 give year-03-05, while month index 10 and day 12 give
                        // year-11-12.
                        if ((month + 1) < 10)
                        {
                            ed_start_date.setText(year + "-" + "0" + (month + 1)+ "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                        }
                        else
                            {
                            ed_start_date.setText(year + "-" + (month + 1)+ "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                        }
                    }
                    else
                        {
                        // Same formatting as the start date, applied to the end field.
                        if ((month + 1) < 10)
                        {
                            ed_end_date.setText(year + "-" + "0" + (month + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                        }
                        else
                            {
                            ed_end_date.setText(year + "-" + (month + 1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
                        }
                    }
                }
            }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }
}
