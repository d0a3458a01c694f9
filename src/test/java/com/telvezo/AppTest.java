package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telvezo.fragment.main_fragment;
import com.telvezo.utility.HttpHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric against a fresh stand-in server (stubs/server) for every test. The
 * server is loaded by the system class loader, outside Robolectric's sandbox; the JVM proxy
 * settings in the pom send the app's fixed addresses to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private Object server;
    /** The page and list that open() showed last. */
    View page;
    RecyclerView list;

    @Before
    public void startServer() throws Exception {
        Class<?> type = ClassLoader.getSystemClassLoader().loadClass("com.telvezo.standin.StandInServer");
        server = type.getMethod("start", int.class, String.class)
                .invoke(null, Integer.getInteger("standin.port"), System.getProperty("standin.seed"));
    }

    @After
    public void stopServer() throws Exception {
        server.getClass().getMethod("stop").invoke(server);
    }

    /** Runs the main looper until the condition holds, while the app's requests run in the background. */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Logs in from the launcher and returns the dashboard it opens. */
    static MainActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_username)).setText(username);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Fragment shown(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a dashboard tile and returns the page it opens, once its first load is done. */
    static View openTile(MainActivity main, int tile) {
        shown(main).getView().findViewById(tile).performClick();
        View page = shown(main).getView();
        waitFor(() -> !refreshing(page));
        return page;
    }

    /** Logs in, opens a list page from its dashboard tile and waits for its rows. */
    MainActivity open(String user, String password, int tile, int recycler, int rows) {
        MainActivity main = login(user, password);
        page = openTile(main, tile);
        list = page.findViewById(recycler);
        assertEquals(rows, list.getAdapter().getItemCount());
        return main;
    }

    static boolean refreshing(View page) {
        return ((SwipeRefreshLayout) page.findViewById(R.id.swipe)).isRefreshing();
    }

    /** Lays the list out around position p and returns that row. */
    static View row(RecyclerView list, int p) {
        list.scrollToPosition(p);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(p).itemView;
    }

    /** The row whose job number is jobNo, or null when there is none. */
    static View row(RecyclerView list, String jobNo) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            View row = row(list, p);
            if (jobNo.equals(text(row, R.id.text_job_no))) return row;
        }
        return null;
    }

    /** The text in view id of the row whose job number is jobNo, or null when there is no such row. */
    static String rowText(RecyclerView list, String jobNo, int id) {
        View row = row(list, jobNo);
        return row == null ? null : text(row, id);
    }

    /** Waits for the page's list to reload and show the job's operator and status. */
    static void waitForRow(View page, RecyclerView list, String jobNo, String operator, String status) {
        waitFor(() -> !refreshing(page) && (operator + "/" + status).equals(
                rowText(list, jobNo, R.id.text_operator) + "/" + rowText(list, jobNo, R.id.text_status)));
    }

    /** Walks a free job as Alan (role 28): pick, check, submit, then clear, which opens PickImageActivity for 80. */
    static void walkToClear(MainActivity main, View page, RecyclerView list, String jobNo, String jobId) {
        tapRow(list, jobNo);
        confirm();
        waitForRow(page, list, jobNo, "Alan Reyes", "Picked");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        tapRow(list, jobNo);
        assertEquals(main.getString(R.string.checked_details), alertMessage());
        confirm();
        waitForRow(page, list, jobNo, "Alan Reyes", "Checked");

        tapRow(list, jobNo);
        confirm();
        waitForRow(page, list, jobNo, "Alan Reyes", "Submitted");

        tapRow(list, jobNo);
        confirm();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickImageActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(jobId, pick.intent.getStringExtra("job_id"));
        assertEquals(80, pick.requestCode & 0xffff);
    }

    static void tapRow(RecyclerView list, String jobNo) {
        View row = row(list, jobNo);
        assertNotNull("no row " + jobNo, row);
        row.findViewById(R.id.card_item).performClick();
    }

    /** The message of the latest dialog, or null when it has none. */
    static String alertMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Runs the refresh the swipe gesture starts. */
    static void pullToRefresh(View root) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipe))).onRefresh();
    }

    /** Taps a date field and sets the date in the picker it opens. */
    static void pickDate(View field, LocalDate date) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sends a request to the stand-in server as another client would, e.g. {"KEY", "pickjob", ...}. */
    static String post(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return new HttpHandler().sendPostRequest("http://operations.example/api_operation_v3", map);
    }

    /** Taps the job's row, confirms, and waits for the server's answer in a toast and the list's reload. */
    static void tapAndConfirm(View page, RecyclerView list, String jobNo, String answer) {
        tapRow(list, jobNo);
        confirm();
        waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()) && !refreshing(page));
    }

    /** Answers the confirm dialog on screen with its positive button. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Holds the app's background tasks, which run one at a time, until the latch is counted down. */
    static CountDownLatch holdTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Waits until the background tasks queued so far have run and their results reached the main thread. */
    static void finishTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        idle();
    }

    /** Pulls to refresh twice, so that the second load runs behind the first, and checks each job is listed once. */
    void refreshTwice(int rows) throws Exception {
        pullToRefresh(page);
        pullToRefresh(page);
        finishTasks();
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /** With the server gone, the action on the job's row says so, not the list's earlier "Success". */
    void failedAction(String jobNo) throws Exception {
        stopServer();
        tapAndConfirm(page, list, jobNo, "Unable to connect to server");
    }

    /** Goes back to the dashboard while the action on the job's row runs; its answer must not crash the app. */
    void leaveDuringAction(MainActivity main, String jobNo) {
        CountDownLatch gate = holdTasks();
        try {
            tapRow(list, jobNo);
            confirm();
            page.findViewById(R.id.image_back).performClick();
            assertTrue(shown(main) instanceof main_fragment);
        } finally {
            gate.countDown();
        }
        finishTasks();
        finishTasks(); // the list reload the answer starts
    }
}
