package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class ToClearTest extends AppTest {
    @Test
    public void operatorClearsWithAPhotoAndTheListReloadsOnItsResult() {
        MainActivity main = open("alan", "alan123", R.id.image_to_clear, R.id.recycle_to_clear, 1);

        tapRow(list, "TVZ-E-1005");
        confirm();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PickImageActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("5", pick.getStringExtra("job_id"));

        // The photo upload is multipart; a supervisor freeing the job stands in for the server's change.
        post("KEY", "removeopr", "USER_ID", "5", "JOB_ID", "5");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(refreshing(page)); // the list request runs again
        waitFor(() -> !refreshing(page));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void supervisorRemovesTheOperator() {
        open("carla", "carla123", R.id.image_to_clear, R.id.recycle_to_clear, 2);
        tapAndConfirm(page, list, "TVZ-I-1010", "Success");
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(post("KEY", "jobpool", "USER_ID", "5").contains("TVZ-I-1010"));
    }

    @Test
    public void doubleRefreshListsEachJobOnceAndAFailedRemoveSaysSo() throws Exception {
        open("carla", "carla123", R.id.image_to_clear, R.id.recycle_to_clear, 2);
        refreshTwice(2);
        failedAction("TVZ-I-1010");
    }
}
