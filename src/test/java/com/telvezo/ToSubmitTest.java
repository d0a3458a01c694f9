package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class ToSubmitTest extends AppTest {
    @Test
    public void operatorSubmitsAJob() {
        open("alan", "alan123", R.id.image_to_submit, R.id.recycle_to_submit, 2);
        tapAndConfirm(page, list, "TVZ-E-1009", "Success");
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(post("KEY", "toclear", "USER_ID", "11").contains("TVZ-E-1009"));
    }

    @Test
    public void supervisorRemovesTheOperator() {
        open("carla", "carla123", R.id.image_to_submit, R.id.recycle_to_submit, 3);
        tapAndConfirm(page, list, "TVZ-I-1004", "Success");
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(post("KEY", "jobpool", "USER_ID", "5").contains("TVZ-I-1004"));
    }

    @Test
    public void doubleRefreshListsEachJobOnceAndAFailedSubmitSaysSo() throws Exception {
        open("alan", "alan123", R.id.image_to_submit, R.id.recycle_to_submit, 2);
        refreshTwice(2);
        failedAction("TVZ-E-1009");
    }

    @Test
    public void leavingWhileASubmitRunsIsSafe() {
        leaveDuringAction(open("alan", "alan123", R.id.image_to_submit, R.id.recycle_to_submit, 2), "TVZ-E-1009");
    }
}
