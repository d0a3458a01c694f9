/*
 * A dashboard screen that shows the operator's name, username, the current time and job counters
 * fetched from a server, with tiles that lead to other screens. All session data comes from the
 * private "wizforward" preferences, which decide whether the port section or the map entry is
 * visible and supply the user id for the counters request. The Counters task runs once when the
 * view is created and again on each swipe-to-refresh, but only when ConnectionDetector reports a
 * connection. Tile clicks pass new fragments to the host's loadfragment, or start MapsActivity,
 * and logout clears the loggedIn flag before returning to LoginActivity.
 */
package com.telvezo.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvezo.LoginActivity;
import com.telvezo.MainActivity;
import com.telvezo.MapsActivity;
import com.telvezo.R;
import com.telvezo.constant.App_constant;
import com.telvezo.utility.ConnectionDetector;
import com.telvezo.utility.HttpHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every tile handler below casts getActivity() to MainActivity, so this fragment must be hosted by
 * MainActivity or a click throws ClassCastException.
 */
public class main_fragment extends Fragment implements App_constant {
    ImageView im_logout, myjob_bimage, job_image, today_bimage, paper_bimage, import_bimage,
            export_bimage, submit_bimage, clear_bimage, im_map;
    TextView port, operator, myjob_count, jobpool_count, today_count, paper_count, import_count,
            export_count, date_main, tx_submit_count, tx_clear_count;
    SwipeRefreshLayout swipeRefreshLayout;
    SharedPreferences sharedPreferences;
    LinearLayout ly_port;
    FrameLayout frame_main;
    /**
     * Passed to execute() but never read there, and it is still null on the first run;
     * doInBackground ignores its argument and assigns a new map to this field on the background
     * thread.
     */
    HashMap<String, String> map;
    /**
     * Holds only the result of the most recent connectivity check; the initial load and every
     * refresh overwrite it.
     */
    boolean value;
    ConnectionDetector conn;
    ProgressDialog progressDialog;
    RelativeLayout map_layout;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.main_content, container, false);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up in the activity's layout, not in this fragment's view, so it resolves only if
        // the host layout contains that id.
        frame_main = getActivity().findViewById(R.id.frame_main);
        operator = view.findViewById(R.id.operator);
        date_main = view.findViewById(R.id.date_main);
        port = view.findViewById(R.id.port);
        tx_submit_count = view.findViewById(R.id.to_submit_count);
        tx_clear_count = view.findViewById(R.id.to_clear_count);
        myjob_bimage = view.findViewById(R.id.image_my_job);
        job_image = view.findViewById(R.id.image_job_pool);
        today_bimage = view.findViewById(R.id.image_today_closing);
        paper_bimage = view.findViewById(R.id.image_paper_summary);
        import_bimage = view.findViewById(R.id.image_import_backlog);
        export_bimage = view.findViewById(R.id.image_export_backlog);
        submit_bimage = view.findViewById(R.id.image_to_submit);
        clear_bimage = view.findViewById(R.id.image_to_clear);
        im_map = view.findViewById(R.id.image_map);
        myjob_count = view.findViewById(R.id.my_job_count);
        jobpool_count = view.findViewById(R.id.job_count);
        today_count = view.findViewById(R.id.today_count);
        paper_count = view.findViewById(R.id.paper_count);
        import_count = view.findViewById(R.id.import_count);
        export_count = view.findViewById(R.id.export_count);
        // Uses a 12-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM after the date; it
        // is set once here and a swipe refresh does not update it.
        date_main.setText(new SimpleDateFormat("dd/MM/yyyy , hh:mm aa").format(new Date()));
        im_logout = view.findViewById(R.id.image_logout);
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        ly_port = view.findViewById(R.id.layout_port);
        map_layout = view.findViewById(R.id.map_layout);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);
        conn = new ConnectionDetector(getActivity());
        // The role check that follows parses role_id with Integer.parseInt, so a missing key gives
        // the empty default and throws NumberFormatException, as does any non-numeric value.
        sharedPreferences = getActivity().getSharedPreferences("wizforward", Context.MODE_PRIVATE);

        // Role 29 gets the map entry instead of the port section
        if (Integer.parseInt(sharedPreferences.getString("role_id", "")) == 29) {
            ly_port.setVisibility(View.GONE);
            map_layout.setVisibility(View.VISIBLE);
        } else {
            ly_port.setVisibility(View.VISIBLE);
            map_layout.setVisibility(View.GONE);
        }

        // When offline, only an alert is shown and the counter views keep whatever the layout gave
        // them until a later successful refresh.
        value = conn.isConnectingToInternet();
        if (!value) {
            conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");
        } else {
            new Counters().execute(map);
        }

        // Both values fall back to an empty string when the keys are absent, leaving the labels
        // blank.
        operator.setText(sharedPreferences.getString("display_name", ""));
        port.setText(sharedPreferences.getString("username", ""));


        myjob_bimage.setOnClickListener(new myjobClick());
        job_image.setOnClickListener(new jobPoolClick());
        import_bimage.setOnClickListener(new ImportBackLogClick());
        export_bimage.setOnClickListener(new ExportBackLogCLick());
        paper_bimage.setOnClickListener(new PaperClaim());
        today_bimage.setOnClickListener(new TodayClosing());
        clear_bimage.setOnClickListener(new clearClick());
        submit_bimage.setOnClickListener(new submitClick());
        im_map.setOnClickListener(new mapClick());


        im_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout_dialogbox();
            }
        });
        // A swipe has already turned the indicator on, so the offline branch must stop it
        // explicitly; in the online branch Counters.onPostExecute stops it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                value = conn.isConnectingToInternet();

                if (!value) {
                    swipeRefreshLayout.setRefreshing(false);
                    conn.showAlertDialog(getActivity(), "Internet Connection Failure", "Please check your internet connection");
                } else {
                    new Counters().execute(map);
                }

            }
        });

    }

    /**
     * The Cancel button's empty handler just lets the dialog dismiss; only Logout changes state.
     */
    private void logout_dialogbox() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure?");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the loggedIn flag is cleared and other keys such as user_id stay stored;
                // apply() writes asynchronously, and finish() removes the host activity so Back
                // does not return to this screen.
                final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("wizforward", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("loggedIn", false);
                editor.apply();
                getActivity().startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
                getActivity().finish();
            }
        });
        builder.show();
    }

    /**
     * The String result is the raw response body from the POST; onPreExecute and onPostExecute run
     * on the UI thread and doInBackground runs off it.
     */
    class Counters extends AsyncTask<HashMap<String, String>, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh indicator for the initial load too, not just for swipe-triggered
            // refreshes.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            //KEY     -> counters
            // USER_ID -> xxx
            map = new HashMap<>();
            map.put("KEY", "counters");
            // A missing user_id is sent as an empty string rather than omitted.
            map.put("USER_ID", sharedPreferences.getString("user_id", ""));

            // Whatever the handler returns is passed unchanged to onPostExecute, which treats it
            // as a JSON text.
            return new HttpHandler().sendPostRequest("https://api.example/api_operation_v3", map);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stopped before parsing so the indicator clears even when the body is not valid JSON.
            swipeRefreshLayout.setRefreshing(false);

            try {
                // A body that is not a JSON object throws JSONException, which is caught below and
                // only logged, leaving all counters as they were.
                JSONObject object = new JSONObject(result);

                String response = object.getString("response");
                // Only the exact string "Success" updates the views; any other response value is
                // ignored silently.
                if (response.equals("Success")) {

                    JSONObject objectChild = object.getJSONObject("counters");
                    Log.i("Response", "" + objectChild);
                    // getString throws if a key is missing, so views set before the missing key
                    // keep their new values and later ones do not change; for example, a missing
                    // "export_bl" updates today and import but not my jobs, to submit or to clear.
                    today_count.setText(objectChild.getString("today_closing"));
                    import_count.setText(objectChild.getString("import_bl"));
                    export_count.setText(objectChild.getString("export_bl"));
                    myjob_count.setText(objectChild.getString("my_jobs"));
                    tx_submit_count.setText(objectChild.getString("to_submit"));
                    tx_clear_count.setText(objectChild.getString("to_clear"));


                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens MapsActivity on top of the host; this tile is only reachable when the role check made
     * map_layout visible.
     */
    class mapClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds the closing screen with an empty argument Bundle and hands it to the host's
     * loadfragment.
     */
    class TodayClosing implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Fragment fragment = new today_closing_fragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);

            ((MainActivity) getActivity()).loadfragment(fragment);

        }
    }

    /**
     * Passes a new paper claim screen to loadfragment without setting arguments.
     */
    class PaperClaim implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).loadfragment(new Paper_claim_fragment());
        }
    }

    /**
     * Passes a new export backlog screen to loadfragment without setting arguments.
     */
    class ExportBackLogCLick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).loadfragment(new Export_backlog_fragment());

        }
    }

    /**
     * Passes a new import backlog screen to loadfragment without setting arguments.
     */
    class ImportBackLogClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).loadfragment(new Import_backlog_fragment());

        }
    }

    /**
     * Like the other tiles, creates a new instance on each click, so no state carries over from a
     * previous visit to the job pool screen.
     */
    class jobPoolClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Fragment fragment = new JobPoolFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);

            ((MainActivity) getActivity()).loadfragment(fragment);

        }
    }

    /**
     * Attaches an empty Bundle before handing the to-clear screen to loadfragment, so
     * getArguments() on it is non-null.
     */
    class clearClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Fragment fragment = new ToClearFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);

            ((MainActivity) getActivity()).loadfragment(fragment);

        }
    }

    /**
     * Attaches an empty Bundle before handing the to-submit screen to loadfragment, so
     * getArguments() on it is non-null.
     */
    class submitClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Fragment fragment = new ToSubmitFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);

            ((MainActivity) getActivity()).loadfragment(fragment);
        }
    }

    /**
     * Attaches an empty Bundle before handing the my-jobs screen to loadfragment, so
     * getArguments() on it is non-null.
     */
    class myjobClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Fragment fragment = new MyJobFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);

            ((MainActivity) getActivity()).loadfragment(fragment);

        }
    }


}
