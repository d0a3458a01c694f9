/*
 * Lists the markers the server returns for the logged-in user in a RecyclerView. onCreate wires
 * the adapter to the list field, then starts MarkersAsy only when a network is available;
 * otherwise it shows an alert and the list stays empty. MarkersAsy posts the user id saved at
 * login and, on Success, refills that same list and notifies the adapter.
 */
package com.telvezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.telvezo.adapter.MarkerAdapter;
import com.telvezo.constant.App_constant;
import com.telvezo.utility.ConnectionDetector;
import com.telvezo.utility.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements App_constant {
    RecyclerView recycle_markers;
    MarkerAdapter markerAdapter;
    ConnectionDetector conn;
    SharedPreferences sharedPreferences;
    /**
     * MarkerAdapter holds this same list object, so it must be changed in place and never
     * reassigned, or the adapter would keep showing the old one.
     */
    ArrayList<JSONObject> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        recycle_markers = findViewById(R.id.recycle_markers);
        sharedPreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        conn = new ConnectionDetector(this);

        markerAdapter = new MarkerAdapter(list, this);
        recycle_markers.setLayoutManager(new LinearLayoutManager(this));
        recycle_markers.setAdapter(markerAdapter);

        if (!conn.isConnectingToInternet()) {
            conn.showAlertDialog(this, "Internet Connection Failure", "Please check your internet connection");
        } else {
            new MarkersAsy().execute();
        }
    }

    class MarkersAsy extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            HashMap<String, String> map = new HashMap<>();
            map.put("KEY", "markers");
            // When login saved no user id this sends an empty one, and the request still goes out.
            map.put("USER_ID", sharedPreferences.getString(USER_ID, ""));
            return new HttpHandler().sendPostRequest(url, map);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("Response", "" + result);
            try {
                // An empty result from a failed request throws JSONException here, as does a reply
                // without response or, on Success, without data.
                JSONObject object = new JSONObject(result);
                String response = object.getString("response");
                if (response.equals("Success")) {
                    JSONArray jsonArray = object.getJSONArray("data");
                    // Clearing first makes each successful load replace the rows rather than add
                    // to them.
                    list.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getJSONObject(i));
                    }
                    markerAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(MapsActivity.this, response, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(MapsActivity.this, "Unable to connect to server", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
