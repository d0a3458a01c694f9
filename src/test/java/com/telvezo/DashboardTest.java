package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DashboardTest extends AppTest {
    private static String counters(View dashboard) {
        return text(dashboard, R.id.today_count) + "/" + text(dashboard, R.id.import_count) + "/"
                + text(dashboard, R.id.export_count) + "/" + text(dashboard, R.id.my_job_count) + "/"
                + text(dashboard, R.id.to_submit_count) + "/" + text(dashboard, R.id.to_clear_count);
    }

    @Test
    public void operatorSeesNamePortAndOwnCountersAndRefreshShowsChanges() throws Exception {
        MainActivity main = login("alan", "alan123");
        View dashboard = shown(main).getView();
        waitFor(() -> !text(dashboard, R.id.today_count).equals("0"));
        assertEquals("7/3/2/2/2/1", counters(dashboard));
        assertEquals("Alan Reyes", text(dashboard, R.id.operator));
        assertEquals("alan", text(dashboard, R.id.port));
        assertFalse(text(dashboard, R.id.date_main).isEmpty());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_port).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.map_layout).getVisibility());

        post("KEY", "pickjob", "USER_ID", "11", "JOB_ID", "1", "STATUS", "Picked");
        pullToRefresh(dashboard);
        waitFor(() -> text(dashboard, R.id.my_job_count).equals("3"));
    }

    @Test
    public void supervisorCountsEveryOperatorsJobs() {
        View dashboard = shown(login("carla", "carla123")).getView();
        waitFor(() -> !text(dashboard, R.id.today_count).equals("0"));
        assertEquals("7/3/2/4/3/2", counters(dashboard));
    }
}
