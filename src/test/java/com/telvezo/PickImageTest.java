/*
 * Tests the photo screen that clears a job: the storage permission request, the popup's camera and
 * gallery choices, the preview and button swaps once an image arrives, and the upload that ends in
 * a success or failure alert. open logs in as alan and starts the screen for a job id. choose taps
 * through the popup, and jpeg writes a 1600 by 1200 JPEG where a camera or gallery would put the
 * photo. The last test recreates the screen during a capture and stops the server before the
 * clear.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class PickImageTest extends AppTest {
    private static ActivityController<PickImageActivity> open(String jobId) {
        login("alan", "alan123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickImageActivity.class).putExtra("job_id", jobId);
        // setup takes the activity through create, start and resume; the controller is returned so
        // a test can recreate the screen.
        return Robolectric.buildActivity(PickImageActivity.class, intent).setup();
    }

    /** Taps Take Image and chooses the popup's item; returns the request it starts. */
    private static ShadowActivity.IntentForResult choose(PickImageActivity activity, int item) {
        activity.findViewById(R.id.buttonTakeImage).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item; index 0 starts the camera and index 1
        // is Gallery.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void jpeg(File file) throws IOException {
        // A blank RGB image is enough since the tests only need a decodable JPEG file.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    @Test
    public void galleryImageIsUploadedAndClearsTheJob() throws Exception {
        PickImageActivity activity = open("5").get();
        activity.findViewById(R.id.buttonTakeImage).performClick();
        // Without the permission the first tap only asks for it, with request code 99.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted on the shadow first and the result delivered by hand, after
        // which the popup appears.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Gallery", popup.getMenu().getItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery pick uses request code 98, the camera capture 99.
        assertEquals(98, pick.requestCode);

        File photo = new File(activity.getCacheDir(), "photo.jpg");
        jpeg(photo);
        ImageView preview = activity.findViewById(R.id.imageViewSimReg);
        // The placeholder is kept so the wait can tell the loaded preview from the starting
        // drawable.
        Drawable placeholder = preview.getDrawable();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> preview.getDrawable() != null && preview.getDrawable() != placeholder);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonNext).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonDelImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonTakeImage).getVisibility());

        activity.findViewById(R.id.buttonNext).performClick();
        // The alert comes after the asynchronous upload, hence the wait.
        waitFor(() -> "Job Cleared Successfully".equals(alertMessage()));
        confirm();
        // RESULT_OK is the result that makes the job pool reload in JobPoolTest.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // Job id 5 is TVZ-E-1005; the server's closing record shows its new status and the
        // uploaded file's address.
        JSONObject job = new JSONObject(post("KEY", "closing", "USER_ID", "11", "JOB_NO", "TVZ-E-1005"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("Cleared Job", job.getString("operation_status"));
        HttpURLConnection image = (HttpURLConnection) new URL(job.getString("operation_file")).openConnection();
        assertEquals(200, image.getResponseCode());
        // The image is fetched back over HTTP and must be served as a JPEG.
        assertEquals("image/jpeg", image.getContentType());
    }

    @Test
    public void cameraImageCanBeDeletedAndAFailedClearKeepsTheScreen() throws Exception {
        // Granted before the screen opens, so the first tap goes straight to the popup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Job id 999 is the one this test expects the server to refuse to clear.
        PickImageActivity activity = open("999").get();
        ShadowActivity.IntentForResult capture = choose(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(99, capture.requestCode);
        jpeg(activity.file);
        // The camera result carries no data; the screen reads the photo from activity.file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertFalse("the full-size capture is deleted", activity.file.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonDelImage).getVisibility());

        activity.findViewById(R.id.buttonDelImage).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonTakeImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonNext).getVisibility());
        // performClick still runs the hidden button's handler, which refuses with a toast while no
        // image is chosen.
        activity.findViewById(R.id.buttonNext).performClick();
        assertEquals("Select Image", ShadowToast.getTextOfLatestToast());

        capture = choose(activity, 0);
        jpeg(activity.file);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        activity.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> "Unable to clear job! Please try again".equals(alertMessage()));
        confirm();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCaptureOutlivesTheScreensRecreationAndAnUnreachableServerFailsTheClear() throws Exception {
        ActivityController<PickImageActivity> screen = open("5");
        screen.get().file = new File(screen.get().getCacheDir(), "capture.jpg"); // as Take Image leaves it for the camera
        jpeg(screen.get().file); // the camera app writes the photo while the screen is away
        // The result goes to the new instance, which has to find the file written under the old
        // one's path for Next to show.
        PickImageActivity activity = screen.recreate().get();
        // Delivered directly with the camera request code 99, as the system would after the screen
        // comes back.
        activity.onActivityResult(99, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonNext).getVisibility());

        // With the server stopped, the clear must end in the same failure alert as a refused
        // clear.
        stopServer();
        activity.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> "Unable to clear job! Please try again".equals(alertMessage()));
    }
}
