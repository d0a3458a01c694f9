/*
 * Two helpers that open image screens: one starts PickImageActivity for a job, the other shows the
 * image at a URL full screen.
 */
package com.telvezo.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telvezo.PickImageActivity;

public class APPFunctions {

    // The result comes back to the fragment's onActivityResult with request code 80.
    public static void launchPickImage(Context context, Fragment fragment, String jobId) {
        Intent intent = new Intent(context, PickImageActivity.class);
        // The job id travels as the job_id extra for PickImageActivity to read.
        intent.putExtra("job_id", jobId);
        fragment.startActivityForResult(intent, 80);
    }

    public static void launchFullScreenImage(Activity activity, Fragment fragment, String url) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A tap anywhere on the image closes the dialog, so it needs no close button besides Back.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Glide loads in the background and ties the load to the activity's lifecycle, so the
        // dialog appears at once and the image fills in when ready.
        Glide.with(activity).load(url).into(imageView);
        dialog.show();
    }
}
