/*
 * Checks the dashboard after login for three kinds of user. An operator sees its own name, port
 * and six counters, a supervisor sees counts summed over every operator, and dan gets the map tile
 * in place of the port layout. counters joins the six counters with slashes so one assertion
 * checks them all. Other tests cover pull-to-refresh, the no-connection alert, the logout
 * confirmation that clears the stored login flag, and the markers list on the map screen.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DashboardTest extends AppTest {
    /**
     * Order is today, import, export, my job, to submit, to clear; the test strings below follow
     * it.
     */
    private static String counters(View dashboard) {
        return text(dashboard, R.id.today_count) + "/" + text(dashboard, R.id.import_count) + "/"
                + text(dashboard, R.id.export_count) + "/" + text(dashboard, R.id.my_job_count) + "/"
                + text(dashboard, R.id.to_submit_count) + "/" + text(dashboard, R.id.to_clear_count);
    }

    @Test
    public void operatorSeesNamePortAndOwnCountersAndRefreshShowsChanges() throws Exception {
        MainActivity main = login("alan", "alan123");
        View dashboard = shown(main).getView();
        // Counters read "0" before the first load, so waiting for today_count to change keeps the
        // snapshot from catching the initial zeros.
        waitFor(() -> !text(dashboard, R.id.today_count).equals("0"));
        assertEquals("7/3/2/2/2/1", counters(dashboard));
        assertEquals("Alan Reyes", text(dashboard, R.id.operator));
        assertEquals("alan", text(dashboard, R.id.port));
        assertFalse(text(dashboard, R.id.date_main).isEmpty());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_port).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.map_layout).getVisibility());

        // Picking job 1 for user 11, Alan's id, straight on the server raises his my-job count
        // from 2 to 3 once the refresh reloads.
        post("KEY", "pickjob", "USER_ID", "11", "JOB_ID", "1", "STATUS", "Picked");
        pullToRefresh(dashboard);
        waitFor(() -> text(dashboard, R.id.my_job_count).equals("3"));

        // Without a connection a refresh only shows the alert.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network info to null is how the Robolectric shadow reports no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pullToRefresh(dashboard);
        assertEquals("Please check your internet connection", alertMessage());
    }

    @Test
    public void supervisorCountsEveryOperatorsJobs() {
        View dashboard = shown(login("carla", "carla123")).getView();
        waitFor(() -> !text(dashboard, R.id.today_count).equals("0"));
        // Against Alan's own "7/3/2/2/2/1", the last three counters grow to 4, 3 and 2 because
        // they sum every operator's jobs.
        assertEquals("7/3/2/4/3/2", counters(dashboard));
    }

    @Test
    public void logoutAsksFirstThenEndsTheSession() {
        MainActivity main = login("alan", "alan123");
        View logout = shown(main).getView().findViewById(R.id.image_logout);
        logout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        logout.performClick();
        assertEquals("Are you sure?", alertMessage());
        confirm();
        // The default passed is true, so this passes only if loggedIn is stored as false, not if
        // the key is simply missing.
        assertFalse(main.getSharedPreferences("wizforward", Context.MODE_PRIVATE).getBoolean("loggedIn", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void mapUserOpensItsMarkers() {
        MainActivity main = login("dan", "dan123");
        View dashboard = shown(main).getView();
        assertEquals(View.GONE, dashboard.findViewById(R.id.layout_port).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.map_layout).getVisibility());

        dashboard.findViewById(R.id.image_map).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        RecyclerView markers = maps.findViewById(R.id.recycle_markers);
        // The markers load asynchronously; three is the count the test expects for dan.
        waitFor(() -> markers.getAdapter().getItemCount() == 3);
        View first = row(markers, 0);
        assertEquals("Pier 4 Gate, Westport", text(first, R.id.text_address));
        // Only the time suffix is checked because the date part depends on the day the tests run.
        assertTrue(text(first, R.id.text_date).endsWith("08:15"));
    }
}
