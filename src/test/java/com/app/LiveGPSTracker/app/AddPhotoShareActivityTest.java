/*
 * Robolectric test of sharing two JPEGs to AddPhotoShareActivity while signed in with a trip on
 * the server: one photo has GPS tags and an altitude, the other has its latitude tag removed. The
 * activity first reports a partial import, then lists the trips with one extra row, and tapping
 * row 0 imports into a new trip. The last dialog uploads that trip and finishes the activity, and
 * the test checks the point's values and both trips' site ids.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPhotoShareActivityTest {

    /**
     * Gives "" when the dialog has no caption view, so waitFor can poll dialogs of any layout
     * without a null check.
     */
    private static String caption(Dialog dialog) {
        TextView caption = dialog.findViewById(R.id.caption_text);
        return caption == null ? "" : caption.getText().toString();
    }

    @Test
    public void sharedPhotosBecomePointsOfANewTripThatIsThenUploaded() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.signInWithTripOnServer();
        int walkSiteId = f.trip().getSiteId();
        MediaStub.install();
        File good = PointsFixture.jpeg(new File(f.app.getCacheDir(), "IMG_1.jpg"), 64, 48, 55.751244, 37.618423, "2024:05:01 10:00:00");
        File noGps = PointsFixture.jpeg(new File(f.app.getCacheDir(), "IMG_2.jpg"), 64, 48, 55.7, 37.6, "2024:05:01 11:00:00");
        ExifInterface goodExif = new ExifInterface(good.getAbsolutePath());
        // Only the good photo gets an altitude, checked later as 123.5 within 1e-3.
        goodExif.setAltitude(123.5);
        goodExif.saveAttributes();
        ExifInterface exif = new ExifInterface(noGps.getAbsolutePath());
        // The second photo keeps its longitude but loses its latitude tag, which leads to the
        // partial-import dialog and to a single point.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, null);
        exif.saveAttributes();
        ArrayList<Uri> shared = new ArrayList<>();
        shared.add(MediaStub.add(good));
        shared.add(MediaStub.add(noGps));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);

        AddPhotoShareActivity activity = Robolectric.buildActivity(AddPhotoShareActivity.class, intent).setup().get();
        Dialog partly = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bad_part_files_import), caption(partly));
        partly.findViewById(R.id.apply_btn_dlg).performClick();
        RecyclerView trips = activity.findViewById(R.id.travel_recycle);
        // The list has one row more than the stored trips; the id check below shows that row 0
        // leads to a new trip.
        assertEquals(f.tm.getTravelsCount() + 1, trips.getAdapter().getItemCount());
        // The RecyclerView binds view holders only after a measure and layout, so
        // findViewHolderForAdapterPosition would return null without them.
        trips.measure(0, 0);
        trips.layout(0, 0, 1000, 2000);
        trips.findViewHolderForAdapterPosition(0).itemView.performClick();
        MainScreens.waitFor(() -> caption(ShadowDialog.getLatestDialog()).equals(activity.getString(R.string.import_complete)));

        TravelManager.Travel imported = f.tm.getCurrentTravel();
        assertNotEquals(f.tripId, imported.getId());
        ArrayList<TravelManager.TravelPoint> points = f.tm.getPointsById(imported.getId());
        assertEquals(1, points.size());
        // Only the photo with GPS became a point, of type 3, with its coordinates, altitude and
        // file path.
        assertEquals(3, points.get(0).getPointType());
        assertEquals(55.751244, points.get(0).getLatitude(), 1e-5);
        assertEquals(37.618423, points.get(0).getLongitude(), 1e-5);
        assertEquals(123.5, points.get(0).getAltitude(), 1e-3);
        assertEquals(good.getAbsolutePath(), points.get(0).getImageFile());

        // the offer to upload: the new trip goes to the server
        ShadowDialog.getLatestDialog().findViewById(R.id.apply_btn_dlg).performClick();
        // Applying the upload offer ends with the activity finishing.
        MainScreens.waitFor(activity::isFinishing);
        assertTrue(f.tm.getTravelById(imported.getId()).getSiteId() > 0);
        // The upload gives the new trip a site id and leaves the existing server trip's site id
        // unchanged.
        assertEquals(walkSiteId, f.tm.getTravelById(f.tripId).getSiteId());
    }
}
