/*
 * Signs the user in against the server and then hands over to MainActivity. onCreate first checks
 * the saved loggedIn flag and skips straight to MainActivity when it is set. Otherwise the button
 * handler checks the fields and connectivity and starts LoginAsy. LoginAsy posts the credentials
 * off the main thread and, on a Success answer, writes the user's ids, display name, username and
 * the loggedIn flag to the shared preferences for later screens to read.
 */
package com.telvezo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvezo.constant.App_constant;
import com.telvezo.utility.ConnectionDetector;
import com.telvezo.utility.HttpHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements App_constant {
    EditText edit_username, edit_password;
    Button button_login;
    ConnectionDetector conn;
    SharedPreferences sharedPreferences;
    ProgressDialog progressDialog;
    /**
     * Each button click sets these, and onPostExecute reads username again, so the saved username
     * is the one from the latest click.
     */
    String username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // The check runs before setContentView, so a logged-in user never sees this layout, and
        // finish keeps the login screen off the back stack.
        if (sharedPreferences.getBoolean("loggedIn", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        edit_username = findViewById(R.id.edit_username);
        edit_password = findViewById(R.id.edit_password);
        button_login = findViewById(R.id.button_login);
        conn = new ConnectionDetector(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Loading...");
        progressDialog.setCanceledOnTouchOutside(false);

        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is trimmed; the password is sent exactly as typed, spaces
                // included.
                username = edit_username.getText().toString().trim();
                password = edit_password.getText().toString();
                if (username.length() == 0 || password.length() == 0) {
                    Toast.makeText(LoginActivity.this, "Enter username and password", Toast.LENGTH_SHORT).show();
                } else if (!conn.isConnectingToInternet()) {
                    conn.showAlertDialog(LoginActivity.this, "Internet Connection Failure", "Please check your internet connection");
                } else {
                    new LoginAsy().execute(username, password);
                }
            }
        });
    }

    class LoginAsy extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... values) {
            HashMap<String, String> map = new HashMap<>();
            map.put("KEY", "login");
            map.put("USERNAME", values[0]);
            map.put("PASSWORD", values[1]);
            // On any failure or non-200 reply HttpHandler returns an empty string, which
            // onPostExecute turns into the connection toast.
            return new HttpHandler().sendPostRequest(url, map);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            Log.i("Response", "" + result);

            try {
                // An empty or non-JSON result, or a reply without response or any of the three
                // user fields, throws JSONException and lands in the catch below.
                JSONObject object = new JSONObject(result);
                String response = object.getString("response");
                if (response.equals("Success")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(USER_ID, object.getString("user_id"));
                    editor.putString(ROLE_ID, object.getString("role_id"));
                    editor.putString(DISPLAY_NAME, object.getString("display_name"));
                    editor.putString(USERNAME, username);
                    editor.putBoolean("loggedIn", true);
                    // commit writes synchronously, so the values and the loggedIn flag are stored
                    // before MainActivity starts and reads them.
                    editor.commit();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    // Any response other than Success is shown to the user as the error text, as
                    // it stands.
                    Toast.makeText(LoginActivity.this, response, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, "Unable to connect to server", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
