/*
 * Hosts the main screen, showing main_fragment in frame_main on first creation, and loadfragment
 * swaps whatever fragment that frame holds.
 */
package com.telvezo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.telvezo.fragment.main_fragment;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreate the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            loadfragment(new main_fragment());
        }
    }

    public void loadfragment(Fragment fragment) {
        // replace drops the current fragment and adds no back-stack entry, so Back leaves the
        // activity instead of returning to the earlier fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, fragment).commit();
    }
}
