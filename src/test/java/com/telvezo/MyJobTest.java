package com.telvezo;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyJobTest extends AppTest {
    @Test
    public void operatorChecksAJob() {
        MainActivity main = login("alan", "alan123");
        shown(main).getView().findViewById(R.id.image_my_job).performClick();
        View page = shown(main).getView();
        RecyclerView list = page.findViewById(R.id.recycle_my_job);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        tapRow(list, "TVZ-E-1003");
        confirm();
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getItemCount() == 1);
    }
}
