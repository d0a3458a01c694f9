/*
 * Tests the paper claim summary, which shows an operator a single-user layout of its own counts
 * and a supervisor a per-operator list with totals and a filter. The class's two-argument open
 * sets only page, and rows and totals turn the list and the supervisor's totals into strings
 * checked by one assertion each. The filter test picks an operator from the spinner and a date
 * range, then resets to get back the unfiltered rows.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PaperClaimTest extends AppTest {
    /** Logs in and opens the paper claim summary from its dashboard tile. */
    private void open(String user, String password) {
        MainActivity main = login(user, password);
        shown(main).getView().findViewById(R.id.image_paper_summary).performClick();
        // Read again after the click because the tile swaps the shown fragment.
        page = shown(main).getView();
    }

    /** The operators' rows as "name claim; ...", with the list's visibility. */
    private String rows() {
        RecyclerView list = page.findViewById(R.id.recycle_paper_claim);
        // A hidden list starts the string with "(hidden) ", so its visibility is checked in the
        // same assertion as the rows.
        StringBuilder out = new StringBuilder(list.getVisibility() == View.VISIBLE ? "" : "(hidden) ");
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            View row = row(list, p);
            out.append(text(row, R.id.text_operation)).append(' ').append(text(row, R.id.text_total_claim)).append("; ");
        }
        return out.toString();
    }

    /** The supervisor's totals, with Northport's and Westport's in whichever of text_north and text_west shows them. */
    private String totals() {
        // Sorting puts "TOTAL NORTHPORT = 2" before "TOTAL WESTPORT = 1" whichever view holds
        // which, so the expected string does not depend on that layout choice.
        return text(page, R.id.text_export) + ", " + text(page, R.id.text_import) + ", "
                + Stream.of(text(page, R.id.text_north), text(page, R.id.text_west)).sorted().collect(Collectors.joining(", "))
                + ", " + text(page, R.id.text_total_claim);
    }

    private Dialog openFilter() {
        page.findViewById(R.id.image_filter).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void submit(Dialog filter) {
        filter.findViewById(R.id.text_submit).performClick();
        waitFor(() -> !refreshing(page));
    }

    @Test
    public void operatorSeesOnlyItsOwnClaim() {
        open("alan", "alan123");
        // The operator layout only shows once the claim has loaded.
        waitFor(() -> page.findViewById(R.id.layout_user).getVisibility() == View.VISIBLE);
        assertEquals("EXPORT = 1", text(page, R.id.text_export2));
        assertEquals("IMPORT = 0", text(page, R.id.text_import2));
        assertEquals("TOTAL = 1", text(page, R.id.text_total));
        // Alan's 25 here matches his row in the supervisor's list.
        assertEquals("TOTAL PAPER CLAIM = 25", text(page, R.id.text_total_claim2));
        assertEquals(View.GONE, page.findViewById(R.id.layout_operator).getVisibility());
    }

    @Test
    public void supervisorSeesEveryOperatorAndTheFilterNarrowsThemUntilReset() {
        open("carla", "carla123");
        waitFor(() -> page.findViewById(R.id.image_filter).getVisibility() == View.VISIBLE && !refreshing(page));
        assertEquals("Alan Reyes 25; Bea Santos 40; ", rows());
        assertEquals("TOTAL EXPORT = 1, TOTAL IMPORT = 2, TOTAL NORTHPORT = 2, TOTAL WESTPORT = 1, TOTAL CLAIM = 65",
                totals());

        // Bea, from four days ago to yesterday: only job 14 (Westport import, 20).
        Dialog filter = openFilter();
        Spinner operators = filter.findViewById(R.id.spinner_operation);
        // Position 0 is an empty entry, so position 2 is the second operator, Bea Santos.
        assertEquals("", operators.getItemAtPosition(0));
        operators.setSelection(2);
        pickDate(filter.findViewById(R.id.edit_start_date), LocalDate.now().minusDays(4));
        pickDate(filter.findViewById(R.id.edit_end_date), LocalDate.now().minusDays(1));
        submit(filter);
        // Bea's claim falls from 40 to the 20 of job 14, and the totals keep only that one
        // Westport import.
        assertEquals("Bea Santos 20; ", rows());
        assertEquals("TOTAL EXPORT = 0, TOTAL IMPORT = 1, TOTAL NORTHPORT = 0, TOTAL WESTPORT = 1, TOTAL CLAIM = 20",
                totals());

        filter = openFilter();
        filter.findViewById(R.id.text_reset).performClick();
        idle(); // the spinner's listener runs as a posted message
        submit(filter);
        assertEquals("Alan Reyes 25; Bea Santos 40; ", rows());
    }

    @Test
    public void refreshListsEachOperatorOnceInTheFilter() throws Exception {
        open("carla", "carla123");
        waitFor(() -> page.findViewById(R.id.image_filter).getVisibility() == View.VISIBLE && !refreshing(page));
        pullToRefresh(page);
        waitFor(() -> page.findViewById(R.id.image_filter).getVisibility() == View.VISIBLE && !refreshing(page));

        Spinner operators = openFilter().findViewById(R.id.spinner_operation);
        // Three entries: the blank one plus each operator once, which would not hold if a refresh
        // appended the names again.
        assertEquals(3, operators.getCount());
        assertEquals("Alan Reyes", operators.getItemAtPosition(1));
        assertEquals("Bea Santos", operators.getItemAtPosition(2));
    }
}
