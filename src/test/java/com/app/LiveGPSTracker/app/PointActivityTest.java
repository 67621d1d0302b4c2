/*
 * Exercises the point page, PointActivity, opened on one point of a PointsFixture trip and driven
 * through its buttons and dialogs. Each test makes the point, opens it through open, acts on the
 * page, and checks the outcome through stored, which reads the trip's points from TravelManager
 * rather than from the page. Tests that reach the server first call signInWithTripOnServer, and
 * where the point must already be there they send it with setpoint. onServer reads the server's
 * copy back with getpoint. Work the page does in the background is awaited with
 * MainScreens.waitFor on a stored field.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointActivityTest {

    /** The point page, handed the point without its thumbnail, as every opener hands it. */
    private static PointActivity open(PointsFixture f, TravelManager.TravelPoint point) {
        // Clearing the thumbnail changes the caller's object too, so later checks read thumbnails
        // from stored points, not from this one.
        point.setThumbnail(null);
        // The page gets the point as Gson JSON in "point" and the trip's local id in "id".
        Intent intent = new Intent(f.app, PointActivity.class)
                .putExtra("point", new Gson().toJson(point)).putExtra("id", f.tripId);
        PointActivity activity = Robolectric.buildActivity(PointActivity.class, intent).setup().get();
        // the page loads its photo 300 ms after it is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return activity;
    }

    private static TravelManager.TravelPoint stored(PointsFixture f, int pointId) {
        // Searches a fresh read of the trip for the point's local id; an AssertionError makes a
        // missing point fail the test.
        for (TravelManager.TravelPoint p : f.tm.getPointsById(f.tripId)) if (p.getId() == pointId) return p;
        throw new AssertionError("point " + pointId + " not stored");
    }

    /** The server's copy of a point, asked for as the app asks. */
    private static JSONObject onServer(PointsFixture f, TravelManager.TravelPoint point) throws Exception {
        // updatePoint with "getpoint" returns the server's reply as a JSON array string, and the
        // point's fields are in its first object.
        return new JSONArray(f.tm.updatePoint(f.trip(), point, "getpoint", null)).getJSONObject(0);
    }

    @Test
    public void tapOnTheNameRenamesThePoint() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        TravelManager.TravelPoint point = f.point(2, "Bridge", "", 55.75);
        PointActivity activity = open(f, point);

        activity.findViewById(R.id.name_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Old bridge");
        // Applying the rename dialog saves at once: the new name is read from storage with no
        // wait.
        dialog.findViewById(R.id.apply_btn_dlg).performClick();

        assertEquals("Old bridge", stored(f, point.getId()).getNamePoint());
    }

    @Test
    public void descriptionTabSavesTheDescriptionAndInfoTabShowsThePoint() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        TravelManager.TravelPoint point = f.point(2, "Bridge", "", 55.75);
        PointActivity activity = open(f, point);

        // PointsFixture.point always sets longitude 37.6, so latitude 55.75 shows as 55.750000,
        // 37.600000 in the info text.
        assertTrue(((TextView) activity.findViewById(R.id.info_text)).getText().toString().contains("55.750000, 37.600000"));
        ((EditText) activity.findViewById(R.id.desc_edit)).setText("Stone arch over the river");
        activity.findViewById(R.id.desc_save_btn).performClick();

        assertEquals("Stone arch over the river", stored(f, point.getId()).getDescPoint());
    }

    @Test
    public void photoPickedFromTheGalleryTurnsATextPointIntoAPhotoPoint() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        MediaStub.install();
        TravelManager.TravelPoint point = f.point(2, "Bridge", "", 55.75);
        // A 64 by 48 JPEG in the cache folder, outside the trip's folders.
        File picked = PointsFixture.jpeg(new File(f.app.getCacheDir(), "IMG_0001.jpg"), 64, 48, 55.75, 37.6, "2024:05:01 10:00:00");
        PointActivity activity = open(f, point);

        activity.findViewById(R.id.fab_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The page starts a chooser, and the gallery request is the GET_CONTENT intent wrapped in
        // its EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result answers the chooser intent with a MediaStub URI, which MediaStub's query
        // resolves back to the file's path.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(MediaStub.add(picked)));
        MainScreens.waitFor(() -> stored(f, point.getId()).getPointType() == 3);

        TravelManager.TravelPoint photo = stored(f, point.getId());
        assertEquals(picked.getAbsolutePath(), photo.getImageFile());
        // The point keeps the original path as its image file, while a copy with the same name is
        // placed in the trip's ToSend folder.
        assertTrue(new File(f.tm.getTravelPath(f.tripId) + "/ToSend/IMG_0001.jpg").exists());
        assertTrue(photo.getThumbnail().length > 0);
    }

    @Test
    public void rotateRightTurnsThePhotoOfThePoint() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        // Made 40 wide and 20 high, then tagged ROTATE_90 in EXIF before the page opens.
        TravelManager.TravelPoint point = f.photoPoint("Tower", "photo_1.jpg", 40, 20);
        File photo = new File(f.tm.getTravelPath(f.tripId) + "/ToSend/photo_1.jpg");
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        PointActivity activity = open(f, point);

        View rotate = activity.findViewById(R.id.fab_rotate_right);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        rotate.performClick();
        // photoPoint stores the bare name photo_1.jpg, so a full ToSend path in storage shows that
        // the turned photo has been saved.
        MainScreens.waitFor(() -> stored(f, point.getId()).getImageFile().equals(photo.getAbsolutePath()));

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), size);
        assertEquals(20, size.outWidth);
        // The 40 by 20 photo now decodes 20 wide and 40 high, a quarter turn of its pixels.
        assertEquals(40, size.outHeight);
        // the pixels carry the turn, so the EXIF turn stays as it was
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photo.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void shareSendsThePointWithItsServerPage() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.signInWithTripOnServer();
        TravelManager.TravelPoint point = f.point(2, "Bridge", "", 55.75);
        // Sent first with setpoint so the point has a server id, which the shared text must carry.
        f.tm.updatePoint(f.trip(), point, "setpoint", null);
        PointActivity activity = open(f, point);

        activity.findViewById(R.id.share_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The started activity is a chooser whose EXTRA_INTENT is the ACTION_SEND intent; its text
        // must hold the point name, the trip name and the server id.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Bridge") && text.contains("Walk") && text.contains(String.valueOf(point.getSiteid())));
    }

    @Test
    public void uploadPutsThePhotoPointOnTheServer() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.signInWithTripOnServer();
        TravelManager.TravelPoint point = f.photoPoint("Tower", "photo_2.jpg", 40, 20);
        PointActivity activity = open(f, point);

        activity.findViewById(R.id.send_btn).performClick();
        // The upload runs in the background; the wait ends when the stored point's sendId becomes
        // 1.
        MainScreens.waitFor(() -> stored(f, point.getId()).getSendId() == 1);

        TravelManager.TravelPoint sent = stored(f, point.getId());
        assertNotEquals(0, sent.getSiteid());
        assertTrue(sent.getThumbnail().length > 0);
        JSONObject server = onServer(f, sent);
        assertEquals("Tower", server.getString("name"));
        // The server keeps the bare file name as photoname, not the ToSend path.
        assertEquals("photo_2.jpg", server.getString("photoname"));
    }

    /** A photo that is gone ends the wait; one from outside the trip's folders is uploaded as its resized copy. */
    @Test
    public void uploadEndsWhenThePhotoIsGoneAndSendsTheResizedCopyOfAPhoto() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.signInWithTripOnServer();
        // the photo shown on the page is deleted before the upload
        File gate = PointsFixture.jpeg(new File(f.app.getCacheDir(), "gate.jpg"), 40, 20, 55.75, 37.6, "2024:05:01 10:00:00");
        // A photo point on the absolute path of gate.jpg; the file is deleted after the page has
        // opened and before send is pressed.
        PointActivity page = open(f, f.point(3, "Gate", gate.getAbsolutePath(), 55.75));
        assertTrue(gate.delete());
        page.findViewById(R.id.send_btn).performClick();
        MainScreens.waitFor(() -> f.app.getString(R.string.image_file_corrupted).equals(ShadowToast.getTextOfLatestToast()));
        // Once the corrupted-file toast appears, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File wide = PointsFixture.jpeg(new File(f.app.getCacheDir(), "wide.jpg"), 2400, 60, 55.75, 37.6, "2024:05:01 10:00:00");
        // A second point, on a 2400 by 60 photo in the cache folder, opened on a new page and
        // sent.
        TravelManager.TravelPoint point = f.point(3, "Tower", wide.getAbsolutePath(), 55.75);
        open(f, point).findViewById(R.id.send_btn).performClick();
        MainScreens.waitFor(() -> stored(f, point.getId()).getSendId() == 1);

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // The server reply's photo field is a URL; the uploaded image is fetched from it and only
        // its bounds are decoded.
        try (InputStream photo = new URL(onServer(f, stored(f, point.getId())).getString("photo")).openStream()) {
            BitmapFactory.decodeStream(photo, null, size);
        }
        // The 2400 px wide photo arrives 2000 px wide, so the upload sent a resized copy rather
        // than the file itself.
        assertEquals(2000, size.outWidth);
    }

    @Test
    public void reloadTakesTheServerCopyOfThePoint() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.signInWithTripOnServer();
        TravelManager.TravelPoint point = f.point(2, "Bridge", "", 55.75);
        f.tm.updatePoint(f.trip(), point, "setpoint", null);
        point.setNamePoint("Renamed here");
        point.setLatitude(10);
        // The name and latitude change in local storage only; the server still holds Bridge at
        // 55.75.
        f.tm.updateLocalPoint(point, f.tripId);
        PointActivity activity = open(f, point);

        activity.findViewById(R.id.load_btn).performClick();
        MainScreens.waitFor(() -> stored(f, point.getId()).getNamePoint().equals("Bridge"));

        assertEquals(55.75, stored(f, point.getId()).getLatitude(), 1e-6);
        // Both storage and the page's name text take the server copy: Bridge and 55.75 replace
        // Renamed here and 10.
        assertEquals("Bridge", ((TextView) activity.findViewById(R.id.name_text)).getText().toString());
    }

    @Test
    public void restoreFindsASentPointOnTheServerAgain() throws Exception {
        PointsFixture f = new PointsFixture("Walk");
        f.signInWithTripOnServer();
        TravelManager.TravelPoint point = f.point(2, "Bridge", "", 55.75);
        f.tm.updatePoint(f.trip(), point, "setpoint", null);
        // The server id is kept before it is zeroed locally, so the restore can be checked against
        // it.
        int siteId = point.getSiteid();
        point.setSiteid(0);
        f.tm.updateLocalPoint(point, f.tripId);
        PointActivity activity = open(f, point);

        // a sent point without its server id: the photo button offers to restore it
        activity.findViewById(R.id.fab_photo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.restore_point_message),
                ((TextView) dialog.findViewById(R.id.caption_text)).getText().toString());
        dialog.findViewById(R.id.apply_btn_dlg).performClick();
        // The restore counts as done only when the stored point gets back the very server id it
        // had before.
        MainScreens.waitFor(() -> stored(f, point.getId()).getSiteid() == siteId);
    }
}
