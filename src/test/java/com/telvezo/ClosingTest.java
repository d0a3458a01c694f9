/*
 * Tests the today closing screen, whose header totals split the day's jobs between Westport and
 * Northport. totals joins the three total views into one string so a single assertion checks them
 * all. filter picks its dates as offsets from today, so the fixtures' relative closing days keep
 * matching whatever day the tests run. Operators walk, take over and fail to take over jobs, and a
 * supervisor views a cleared job's image and removes an operator.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ClosingTest extends AppTest {
    /**
     * Gives for example "Total today closing - 7 / Westport - 3 / Northport - 4" for the
     * unfiltered list.
     */
    private String totals() {
        return text(page, R.id.total_close_job) + " / " + text(page, R.id.total_westport) + " / "
                + text(page, R.id.total_northport);
    }

    /** Opens the filter, picks the dates (days from today) and sets the customer, then submits. */
    private void filter(int fromDay, int toDay, String customer) {
        page.findViewById(R.id.image_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Offsets are added to today, so filter(-3, -1, ...) spans three days ago to yesterday.
        pickDate(dialog.findViewById(R.id.edit_start_date), LocalDate.now().plusDays(fromDay));
        pickDate(dialog.findViewById(R.id.edit_end_date), LocalDate.now().plusDays(toDay));
        ((TextView) dialog.findViewById(R.id.edit_customer)).setText(customer);
        dialog.findViewById(R.id.text_submit).performClick();
        // Waits only for the refresh to end, not for a row count, so callers assert the count
        // themselves.
        waitFor(() -> !refreshing(page));
    }

    @Test
    public void operatorWalksAFreeJobFromPickToClear() {
        MainActivity main = open("alan", "alan123", R.id.image_today_closing, R.id.today_closing_recycle, 7);
        assertEquals("Total today closing - 7 / Westport - 3 / Northport - 4", totals());

        walkToClear(main, page, list, "TVZ-E-1001", "1");
    }

    @Test
    public void operatorTakesOverAJobAnotherUserHolds() {
        open("alan", "alan123", R.id.image_today_closing, R.id.today_closing_recycle, 7);

        tapRow(list, "TVZ-E-1007");
        confirm();
        waitForRow(page, list, "TVZ-E-1007", "Alan Reyes", "Picked");
        // The toast names the user who held the job before, here Bea Santos.
        assertEquals("Job taken over from Bea Santos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supervisorSeesAClearedJobsImageOrIsToldThereIsNone() {
        open("carla", "carla123", R.id.image_today_closing, R.id.today_closing_recycle, 7);

        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(list, "TVZ-I-1006");
        assertEquals("Image not uploaded", ShadowToast.getTextOfLatestToast());
        // The dialog captured before the tap must still be the latest one: a job without an image
        // only raises a toast and opens no dialog.
        assertSame(before, ShadowDialog.getLatestDialog());

        // Lists the jobs closing three days ago, among them TVZ-E-1011, whose tap then opens a
        // dialog whose content view is an ImageView.
        filter(-3, -3, "");
        tapRow(list, "TVZ-E-1011");
        Dialog image = ShadowDialog.getLatestDialog();
        assertTrue(image.isShowing());
        assertTrue(((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void supervisorRemovesTheOperatorFromAJob() {
        open("carla", "carla123", R.id.image_today_closing, R.id.today_closing_recycle, 7);
        tapRow(list, "TVZ-E-1003");
        confirm();
        waitForRow(page, list, "TVZ-E-1003", "", "");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The server's job pool for user 5 now holds the removed job, checked directly with post
        // rather than on screen.
        assertTrue(post("KEY", "jobpool", "USER_ID", "5").contains("TVZ-E-1003"));
    }

    @Test
    public void filterNarrowsTheListAndTotalsToItsDatesAndFields() {
        open("alan", "alan123", R.id.image_today_closing, R.id.today_closing_recycle, 7);

        // Three days ago to yesterday with customer Pacific leaves two jobs, both Westport, so the
        // totals drop to 2 / 2 / 0.
        filter(-3, -1, "Pacific");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Pacific Parts Co", rowText(list, "TVZ-I-1008", R.id.text_customer));
        assertEquals("Pacific Parts Co", rowText(list, "TVZ-I-1012", R.id.text_customer));
        assertEquals("Total today closing - 2 / Westport - 2 / Northport - 0", totals());
    }

    @Test
    public void doubleRefreshListsEachJobOnceAndAFailedTakeOverSaysSo() throws Exception {
        open("alan", "alan123", R.id.image_today_closing, R.id.today_closing_recycle, 7);
        // The unfiltered count of 7 must still hold after two refreshes.
        refreshTwice(7);
        failedAction("TVZ-E-1007");
    }
}
