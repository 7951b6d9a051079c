/*
 * Takes a photo for a sheet through a substitute camera. An activity registered for
 * ACTION_IMAGE_CAPTURE and a granted CAMERA permission let the add button start the capture
 * intent. The test writes a JPEG to the file behind its EXTRA_OUTPUT uri and returns RESULT_OK.
 * The photo must then show in the list, stay there after leaving and reopening, and be gone after
 * a confirmed delete.
 */
package garsavo.scpinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import garsavo.scpinas.fragment.AttendanceDetails;
import garsavo.scpinas.fragment.ListAttendancePhoto;
import garsavo.scpinas.repository.LocalRepository;

/** A sheet's photos: take one with the camera, see it again on reopening, delete it. */
public class AttendancePhotoTest extends AppHarness {

    @Test
    public void takesKeepsAndDeletesASheetPhoto() throws Exception {
        launch();
        // Inserted after launch but before the passcode, so the list shown after the passcode
        // already contains the sheet.
        LocalRepository.getInstance(context()).getDb().getWritableDatabase().execSQL(
                "insert into attendance (code, descrip, date) values ('P1', 'Tree planting', '2024-05-02')");
        enterPasscode(new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()));
        row(0).performClick();
        assertTrue(shown() instanceof AttendanceDetails);

        click(R.id.btnPhotos);
        assertTrue(shown() instanceof ListAttendancePhoto);
        assertEquals(0, rows().getAdapter().getItemCount());

        // Registering a resolving activity for ACTION_IMAGE_CAPTURE lets the capture intent
        // resolve under Robolectric.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        click(R.id.btnAdd);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        // The provider's "my_images" path is the app's Pictures folder.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The app must already have created the target file before starting the capture; the test
        // only fills it with image data.
        assertTrue(file.exists());
        OutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result intent carries no data, so the only image available to the app is the file
        // written above.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, rows().getAdapter().getItemCount());

        // Leaving and reopening the photo list checks that the photo was stored, not just held in
        // the adapter.
        click(R.id.btnBack);
        assertTrue(shown() instanceof AttendanceDetails);
        click(R.id.btnPhotos);
        assertEquals(1, rows().getAdapter().getItemCount());

        row(0).findViewById(R.id.btnDelete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows().getAdapter().getItemCount());
        click(R.id.btnBack);
        click(R.id.btnPhotos);
        assertEquals(0, rows().getAdapter().getItemCount());
    }

    /**
     * A measure spec of 0 is UNSPECIFIED. The fixed 1080x1920 layout makes the RecyclerView bind
     * holders, so findViewHolderForAdapterPosition can return them.
     */
    private RecyclerView rows() {
        RecyclerView list = view(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private android.view.View row(int position) {
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }
}
