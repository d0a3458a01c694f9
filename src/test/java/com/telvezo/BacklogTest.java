/*
 * Drives the import and export backlog screens through the shared AppTest helpers. An operator
 * walks an import job to clear, the import filter narrows to one job number and its reset restores
 * all three rows, and a supervisor removes an export job's operator. Each list is also refreshed
 * twice and checked against a failed or interrupted action. Every step after open reads the
 * inherited page and list fields.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The import and export backlogs (near copies): the walk and filter in one, removeopr in the other. */
public class BacklogTest extends AppTest {
    @Test
    public void operatorWalksAFreeImportBacklogJobFromPickToClear() {
        // The last argument, 3, is the import backlog's unfiltered row count, the same count the
        // filter test returns to after its reset.
        MainActivity main = open("alan", "alan123", R.id.image_import_backlog, R.id.import_backlog_recycle, 3);

        walkToClear(main, page, list, "TVZ-I-1008", "8");
    }

    @Test
    public void importBacklogFilterNarrowsTheListAndResetClearsIt() {
        open("alan", "alan123", R.id.image_import_backlog, R.id.import_backlog_recycle, 3);

        page.findViewById(R.id.image_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_job_no)).setText("1010");
        dialog.findViewById(R.id.text_submit).performClick();
        // Job number 1010 matches a single row; the wait also needs the refresh to be over so the
        // count is not read mid-reload.
        waitFor(() -> !refreshing(page) && list.getAdapter().getItemCount() == 1);
        assertEquals("Nordic Tiles", rowText(list, "TVZ-I-1010", R.id.text_customer));

        page.findViewById(R.id.image_filter).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Reopening the dialog keeps the last submitted job number, so Reset has to be tapped
        // before submitting to bring back all three rows.
        assertEquals("1010", ((TextView) again.findViewById(R.id.edit_job_no)).getText().toString());
        again.findViewById(R.id.text_reset).performClick();
        again.findViewById(R.id.text_submit).performClick();
        waitFor(() -> !refreshing(page) && list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void supervisorRemovesTheOperatorFromAnExportBacklogJob() {
        open("carla", "carla123", R.id.image_export_backlog, R.id.export_backlog_recycle, 2);
        assertEquals("Alan Reyes", rowText(list, "TVZ-E-1009", R.id.text_operator));

        tapRow(list, "TVZ-E-1009");
        confirm();
        // Operator and status are expected empty afterwards while the count stays at 2, so the job
        // is still listed, only without its operator.
        waitForRow(page, list, "TVZ-E-1009", "", "");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void importBacklogListsEachJobOnceOnADoubleRefreshAndLeavingWhileAPickRunsIsSafe() throws Exception {
        MainActivity main = open("alan", "alan123", R.id.image_import_backlog, R.id.import_backlog_recycle, 3);
        refreshTwice(3);
        // Runs on the same session that was just refreshed twice.
        leaveDuringAction(main, "TVZ-I-1008");
    }

    @Test
    public void exportBacklogListsEachJobOnceOnADoubleRefreshAndAFailedRemoveSaysSo() throws Exception {
        open("carla", "carla123", R.id.image_export_backlog, R.id.export_backlog_recycle, 2);
        refreshTwice(2);
        failedAction("TVZ-E-1009");
    }
}
