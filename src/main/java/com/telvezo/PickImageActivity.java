/*
 * Lets the user capture or pick one image for a job, shows a resized copy, then uploads it with
 * the job id and stored user id to clear the job. The take-image button checks storage permission,
 * or requests it with code 99 and retries in onRequestPermissionsResult, then creates a temp file
 * and opens CameraHelper's popup with result codes 99 and 98. onActivityResult stores the resized
 * path in image and swaps the buttons. Next sends the upload tagged "clear", and apiCallbacks
 * dismisses progressDialog and shows an alert. Only the success alert's yes returns RESULT_OK and
 * closes the screen, and the temp file's path survives recreation through the saved state.
 */
package com.telvezo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telvezo.utility.AlertYesNoListener;
import com.telvezo.utility.ApiCallbacks;
import com.telvezo.utility.CameraHelper;
import com.telvezo.utility.DialogUtils;
import com.telvezo.utility.GetFilePath;
import com.telvezo.utility.NetworkController;
import com.telvezo.utility.ResizeImage;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PickImageActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView imageViewSimReg;
    private Button buttonTakeImage, buttonDelImage,buttonNext;

    /**
     * Temp file the camera writes into under result code 99; it is saved in onSaveInstanceState,
     * restored in onCreate, and read back in onActivityResult.
     */
    File file;
/**
 * Created only when Next starts an upload, so every callback in apiCallbacks assumes an upload is
 * in flight and this is not null.
 */
ProgressDialog progressDialog;
    /**
     * Only the "uploadsuccess" alert acts on yes; "uploadfail" alerts do nothing, so the screen
     * stays open and the user can press Next again.
     */
    AlertYesNoListener alertYesNoListener = new AlertYesNoListener() {
        @Override
        public void onYesClick(String from) {
            if (from.equalsIgnoreCase("uploadsuccess")) {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onNoClick(String from) {

        }
    };



    /**
     * Receives the upload's progress and outcome; every branch that shows an alert first checks
     * the tag "clear" passed to callApiFile.
     */
    ApiCallbacks apiCallbacks = new ApiCallbacks() {
        @Override
        public void taskProgress(final String fromApi, final int progress) {
   // Feeds the value straight into the horizontal, determinate dialog set up in onClick.
   progressDialog.setProgress(progress);
        }

        @Override
        public void taskEnd(final String fromApi, String result) {

            // The dialog is dismissed before parsing so it never stays up behind the result alert.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // A body that is not JSON throws here and is reported as a failure in the catch
                // below.
                JSONObject resultJo = new JSONObject(result);


                if (fromApi.equalsIgnoreCase("clear")) {



                    // A reply without a "response" key counts as failure, the same as any value
                    // other than "Success".
                    if (resultJo.has("response")){

                      // get returns an Object and equals is case-sensitive, so only the exact
                      // string "Success" clears; for example "success" or "OK" shows the failure
                      // alert.
                      if ( resultJo.get("response").equals("Success")){
                    DialogUtils.showOKAlert(PickImageActivity.this, "uploadsuccess", "Job Cleared Successfully", false, alertYesNoListener);

                        }

                        else
                        {
                            DialogUtils.showOKAlert(PickImageActivity.this, "uploadfail",  "Unable to clear job! Please try again", false, alertYesNoListener);
                        }

                    }



                    else {
                        DialogUtils.showOKAlert(PickImageActivity.this, "uploadfail",  "Unable to clear job! Please try again", false, alertYesNoListener);

                    }



                }



            } catch (JSONException e) {

                // Parse errors for the clear call get the same failure alert as a non-success
                // reply.
                if (fromApi.equalsIgnoreCase("clear"))
                    DialogUtils.showOKAlert(PickImageActivity.this, "uploadfail",  "Unable to clear job! Please try again", false, alertYesNoListener);

                e.printStackTrace();
            }
        }

        @Override
        public void taskFail(final String fromApi, String result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Network-level failures show the same retryable alert as a failed reply.
            if (fromApi.equalsIgnoreCase("clear"))
                DialogUtils.showOKAlert(PickImageActivity.this, "uploadfail",  "Unable to clear job! Please try again", false, alertYesNoListener);
        }
    };

    /**
     * Only write access to external storage is checked before opening the camera or gallery; 99 is
     * also the request code used for the permission prompt.
     */
    String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private void findViews(){

        imageViewSimReg= findViewById(R.id.imageViewSimReg);
        buttonDelImage= findViewById(R.id.buttonDelImage);
        buttonTakeImage= findViewById(R.id.buttonTakeImage);
        buttonNext= findViewById(R.id.buttonNext);

        buttonDelImage.setOnClickListener(this);
        buttonTakeImage.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Returns to the no-image state: the resized file is deleted and image is emptied, so Next
        // would show the "Select Image" toast.
        if(v==buttonDelImage){
            buttonNext.setVisibility(View.GONE);
            buttonTakeImage.setVisibility(View.VISIBLE);
            buttonDelImage.setVisibility(View.GONE);
            new File(image).delete();
            image="";
            imageViewSimReg.setImageResource(R.mipmap.ic_launcher_foreground);

        }
        else if(v==buttonTakeImage){
            // When permission is missing, the request's answer arrives in
            // onRequestPermissionsResult, which repeats these two steps.
            if (checkPermissionsGranted(getApplicationContext(),permissions)) {
                try {
                    file = CameraHelper.createImageFile(this, "WIZ");
                    CameraHelper.showPopUp(v, this, null, file, 99, 98);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
                ActivityCompat.requestPermissions(this,permissions,99);
        }
        else if(v==buttonNext){
            // An empty path means no image has been taken or picked yet.
            if(image.equalsIgnoreCase("")){
                Toast.makeText(this, "Select Image", Toast.LENGTH_SHORT).show();
            }
            else {

                // A fresh, non-cancelable dialog each time, so the user cannot start a second
                // upload until a callback dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Uploading");

                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();








                // Job id comes from the intent that opened this screen.
                String  job_id = getIntent().getStringExtra("job_id");

                SharedPreferences prefs = getSharedPreferences("wizforward", MODE_PRIVATE);
                // User id from the "wizforward" preferences; it is empty if none was stored.
                String userId = prefs.getString("user_id", "");

                try {
                    JSONObject jo = new JSONObject();
                    jo.put("KEY", "clearUpload");
                    jo.put("USER_ID", userId);
                    jo.put("JOB_ID",job_id);
                    jo.put("STATUS","");

                    JSONObject fileJo = new JSONObject();
                    // Maps the upload's "userfile" field to the local path of the resized image.
                    fileJo.put("userfile", image);

                    // "clear" is the tag that taskEnd and taskFail match on.
                    NetworkController.callApiFile(getApplicationContext(), this, jo, fileJo, "https://operations-api.example/api_operation_v3", "clear", apiCallbacks);






                } catch (JSONException e) {
                    e.printStackTrace();
                }






            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 99 matches the requestPermissions call in onClick.
        if(requestCode==99){
            // Rechecks the live permission state instead of reading grantResults; if it is still
            // denied, nothing happens and the user must tap again.
            if(checkPermissionsGranted(getApplicationContext(),permissions)) {
                try {
                    file = CameraHelper.createImageFile(this, "WIZ");
                    CameraHelper.showPopUp(buttonTakeImage, this, null, file, 99, 98);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Path of the resized image to show and upload; empty means none selected.
     */
    String image="";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            if(requestCode==99){
                // Code 99 reads the camera's temp file; the resized path is kept and the camera
                // original is deleted.
                image = ResizeImage.getResizedImage(file.getPath());
                file.delete();
                buttonTakeImage.setVisibility(View.GONE);
                buttonNext.setVisibility(View.VISIBLE);
                buttonDelImage.setVisibility(View.VISIBLE);

                Glide.with(getApplicationContext()).load(image).into(imageViewSimReg);
            }
            if(requestCode==98){
                // Code 98 reads the picked content Uri from data, turns it into a file path and
                // resizes it; the picked original is not deleted.
                image = ResizeImage.getResizedImage(GetFilePath.getFilePath(getApplicationContext(), data.getData()));
                Glide.with(getApplicationContext()).load(image).into(imageViewSimReg);
                buttonTakeImage.setVisibility(View.GONE);
                buttonNext.setVisibility(View.VISIBLE);
                buttonDelImage.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_image);
        findViews();
        // The camera may still be writing into file when this screen is recreated.
        if (savedInstanceState != null && savedInstanceState.getString("file") != null)
            file = new File(savedInstanceState.getString("file"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // file is null until the first capture attempt, so nothing is saved before then.
        if (file != null)
            outState.putString("file", file.getPath());
    }

    /**
     * Returns true only if every listed permission is granted; an empty array returns true.
     */
    public static boolean checkPermissionsGranted(Context context, String[] permissions) {
        boolean hasAllPermissions = true;
        for (String perms : permissions) {
            int res = ContextCompat.checkSelfPermission(context, perms);
            if (res != PackageManager.PERMISSION_GRANTED) {
                // Permission not granted
                hasAllPermissions = false;

            }
        }
        return hasAllPermissions;
    }
}
