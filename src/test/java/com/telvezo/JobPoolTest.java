/*
 * Tests the job pool, the list of jobs not yet assigned, with its header total and the per-user
 * count list beside it. openPool checks the six-job start state, and rows, total and users read
 * back the three views after each action. A pick can so be seen to move one job out of the pool
 * and onto the picker's count. filter resets the dialog before filling fields, so each call states
 * the whole filter instead of adding to the previous one.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class JobPoolTest extends AppTest {
    private static View openPool(MainActivity main) {
        View page = openTile(main, R.id.image_job_pool);
        // Every test that opens the pool here relies on the fixture's six unassigned jobs.
        assertEquals("Total Jobs yet assigned - 6", total(page));
        return page;
    }

    private static String total(View page) {
        return text(page, R.id.total_jobs);
    }

    private static int rows(View page) {
        // The list's own row count, asserted alongside the header total so a mismatch between the
        // two shows up.
        return ((RecyclerView) page.findViewById(R.id.resycle_jobpool)).getAdapter().getItemCount();
    }

    /** The users list as "name count;" per row. */
    private static String users(View page) {
        RecyclerView names = page.findViewById(R.id.recycle_name);
        StringBuilder out = new StringBuilder();
        // Builds for example "Alan Reyes 5;Bea Santos 4;", each row read through row().
        for (int p = 0; p < names.getAdapter().getItemCount(); p++) {
            View row = row(names, p);
            out.append(text(row, R.id.text_name)).append(' ').append(text(row, R.id.text_total)).append(';');
        }
        return out.toString();
    }

    /** Opens the filter dialog, taps Reset, fills the given fields (id, text pairs), submits and waits for the list. */
    private static void filter(View page, Object... idsAndTexts) {
        page.findViewById(R.id.image_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clears whatever an earlier submit left in the dialog, so only the pairs passed to this
        // call apply.
        dialog.findViewById(R.id.text_reset).performClick();
        // Arguments alternate id and text; an odd count makes the i + 1 read throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.findViewById(R.id.text_submit).performClick();
        waitFor(() -> !refreshing(page));
    }

    @Test
    public void operatorPicksAJob() {
        MainActivity main = login("alan", "alan123");
        View page = openPool(main);
        assertEquals(6, rows(page));
        assertEquals("Alan Reyes 5;Bea Santos 4;", users(page));

        // After the pick the pool drops from 6 to 5 rows, Alan's count goes from 5 to 6, and the
        // server's tocheck list for user 11 holds the job.
        tapAndConfirm(page, page.findViewById(R.id.resycle_jobpool), "TVZ-E-1001", "Success");
        assertEquals("Total Jobs yet assigned - 5", total(page));
        assertEquals(5, rows(page));
        assertEquals("Alan Reyes 6;Bea Santos 4;", users(page));
        assertTrue(post("KEY", "tocheck", "USER_ID", "11").contains("TVZ-E-1001"));
    }

    @Test
    public void supervisorClearsWithAPhotoAndTheListReloadsOnItsResult() {
        MainActivity main = login("carla", "carla123");
        View page = openPool(main);

        tapRow(page.findViewById(R.id.resycle_jobpool), "TVZ-I-1002");
        confirm();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PickImageActivity.class.getName(), pick.getComponent().getClassName());
        // The extra carries the numeric job id 2, not the job number TVZ-I-1002.
        assertEquals("2", pick.getStringExtra("job_id"));

        // The photo upload is multipart; another client taking the job stands in for the server's change.
        post("KEY", "pickjob", "USER_ID", "12", "JOB_ID", "2", "STATUS", "Picked");
        // RESULT_OK from the photo screen is what starts the reload; the wait watches the total
        // because that reload is asynchronous.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        waitFor(() -> total(page).equals("Total Jobs yet assigned - 5"));
        assertEquals(5, rows(page));
        // Bea's count moves from 4 to 5 because user 12 took job 2 on the server.
        assertEquals("Alan Reyes 5;Bea Santos 5;", users(page));
    }

    @Test
    public void filterNarrowsByTheTextFieldsAndResetClearsThem() {
        MainActivity main = login("alan", "alan123");
        View page = openPool(main);

        // Job no alone leaves 2, 8, 18 and customer alone 2, 15, 18: both are needed for 2 rows.
        filter(page, R.id.edit_job_no, "TVZ-I", R.id.edit_customer, "tiles");
        assertEquals("Total Jobs yet assigned - 2", total(page));
        assertEquals(2, rows(page));

        // Booking alone leaves 1, 2, 8 and CS alone 1, 13; the reset job no and customer would leave none.
        filter(page, R.id.edit_booking_no, "BKG778100", R.id.edit_cs, "Mia");
        assertEquals("Total Jobs yet assigned - 1", total(page));
        assertEquals(1, rows(page));

        // A job number prefix that no job has empties both the total and the list.
        filter(page, R.id.edit_job_no, "TVZ-X");
        assertEquals("Total Jobs yet assigned - 0", total(page));
        assertEquals(0, rows(page));
    }

    @Test
    public void doubleRefreshListsEachJobOnceAndAFailedPickSaysSo() throws Exception {
        open("alan", "alan123", R.id.image_job_pool, R.id.resycle_jobpool, 6);
        refreshTwice(6);
        // The user list is checked too, so a doubled refresh cannot repeat names there.
        assertEquals("Alan Reyes 5;Bea Santos 4;", users(page));
        failedAction("TVZ-E-1001");
    }

    @Test
    public void leavingWhileAPickRunsIsSafe() {
        leaveDuringAction(open("alan", "alan123", R.id.image_job_pool, R.id.resycle_jobpool, 6), "TVZ-E-1001");
    }
}
