package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The import and export backlogs (near copies): the walk and filter in one, removeopr in the other. */
public class BacklogTest extends AppTest {
    private View page;
    private RecyclerView list;

    /** Logs in, opens a backlog from its dashboard tile and waits for its rows. */
    private MainActivity open(String user, String password, int tile, int recycler, int rows) {
        MainActivity main = login(user, password);
        page = openTile(main, tile);
        list = page.findViewById(recycler);
        assertEquals(rows, list.getAdapter().getItemCount());
        return main;
    }

    @Test
    public void operatorWalksAFreeImportBacklogJobFromPickToClear() {
        MainActivity main = open("alan", "alan123", R.id.image_import_backlog, R.id.import_backlog_recycle, 3);

        tapRow(list, "TVZ-I-1008");
        confirm();
        waitForRow(page, list, "TVZ-I-1008", "Alan Reyes", "Picked");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        tapRow(list, "TVZ-I-1008");
        assertEquals(main.getString(R.string.checked_details), alertMessage());
        confirm();
        waitForRow(page, list, "TVZ-I-1008", "Alan Reyes", "Checked");

        tapRow(list, "TVZ-I-1008");
        confirm();
        waitForRow(page, list, "TVZ-I-1008", "Alan Reyes", "Submitted");

        tapRow(list, "TVZ-I-1008");
        confirm();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickImageActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("8", pick.intent.getStringExtra("job_id"));
        assertEquals(80, pick.requestCode & 0xffff);
    }

    @Test
    public void importBacklogFilterNarrowsTheListAndResetClearsIt() {
        open("alan", "alan123", R.id.image_import_backlog, R.id.import_backlog_recycle, 3);

        page.findViewById(R.id.image_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_job_no)).setText("1010");
        dialog.findViewById(R.id.text_submit).performClick();
        waitFor(() -> !refreshing(page) && list.getAdapter().getItemCount() == 1);
        assertEquals("Nordic Tiles", rowText(list, "TVZ-I-1010", R.id.text_customer));

        page.findViewById(R.id.image_filter).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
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
        waitForRow(page, list, "TVZ-E-1009", "", "");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
