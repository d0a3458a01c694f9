/*
 * Tests the my-job list. An operator's check moves a job to its to-submit list, a supervisor's
 * remove returns a job to the pool, the date filter narrows four jobs to three, and refresh and
 * the back button are exercised. Each change is read back from the server with post as well as
 * counted on screen.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.telvezo.fragment.main_fragment;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyJobTest extends AppTest {
    @Test
    public void operatorChecksAJob() {
        // An operator sees only its own two jobs; the supervisor below opens the same list with
        // four.
        open("alan", "alan123", R.id.image_my_job, R.id.recycle_my_job, 2);
        tapAndConfirm(page, list, "TVZ-E-1003", "Success");
        assertEquals(1, list.getAdapter().getItemCount());
        // The server's tosubmit list for user 11 now holds the checked job.
        assertTrue(post("KEY", "tosubmit", "USER_ID", "11").contains("TVZ-E-1003"));
    }

    @Test
    public void supervisorRemovesTheOperator() {
        open("carla", "carla123", R.id.image_my_job, R.id.recycle_my_job, 4);
        tapAndConfirm(page, list, "TVZ-I-1016", "Success");
        assertEquals(3, list.getAdapter().getItemCount());
        // Removing the operator sends the job back to the pool, looked up as user 5.
        assertTrue(post("KEY", "jobpool", "USER_ID", "5").contains("TVZ-I-1016"));
    }

    @Test
    public void filterNarrowsToThePickedDates() {
        open("carla", "carla123", R.id.image_my_job, R.id.recycle_my_job, 4);

        // Closing days: jobs 3 and 7 today, 12 three days ago, 16 tomorrow. Only both dates together leave 3 rows.
        page.findViewById(R.id.image_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        pickDate(filter.findViewById(R.id.edit_start_date), LocalDate.now());
        pickDate(filter.findViewById(R.id.edit_end_date), LocalDate.now().plusDays(1));
        filter.findViewById(R.id.text_submit).performClick();
        waitFor(() -> !refreshing(page));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void refreshShowsNewJobsAndBackReturnsToTheDashboard() throws Exception {
        MainActivity main = open("alan", "alan123", R.id.image_my_job, R.id.recycle_my_job, 2);

        // Picking job 1 on the server gives Alan a third job, which only the pull-to-refresh
        // brings onto the screen.
        post("KEY", "pickjob", "USER_ID", "11", "JOB_ID", "1", "STATUS", "Picked");
        pullToRefresh(page);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        page.findViewById(R.id.image_back).performClick();
        // Back swaps the my-job page for main_fragment inside the same activity.
        assertTrue(shown(main) instanceof main_fragment);
    }

    @Test
    public void doubleRefreshListsEachJobOnceAndAFailedCheckSaysSo() throws Exception {
        open("alan", "alan123", R.id.image_my_job, R.id.recycle_my_job, 2);
        refreshTwice(2);
        failedAction("TVZ-E-1003");
    }
}
