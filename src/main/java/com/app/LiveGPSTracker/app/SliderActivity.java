/*
 * A full-screen photo viewer for one trip. It loads the trip's points from TravelManager, keeps
 * only points whose photo file can be found, and sorts them by the "sort_type" preference using
 * PointFragment's comparators. It then shows one PhotoFragment per point in a ViewPager, opening
 * at the requested point. The position counter and point-name overlay hide 5 seconds after the
 * last touch; a Timer drives this, and its task posts to the UI thread. Back returns RESULT_OK
 * with the id of the point on screen.
 */
package com.app.LiveGPSTracker.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class SliderActivity extends FragmentActivity{
    private MyFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ArrayList<TravelManager.TravelPoint> travelPoints;
    private TravelManager travelManager;
    private int id = 0, pointId = 0;
    private TextView positionText, nameText;
    private Timer mTimer = null;


    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_slide_layout);


        viewPager = findViewById(R.id.viewpager);
        positionText = findViewById(R.id.position_text);
        nameText = findViewById(R.id.name_text);
        Intent intent = this.getIntent();
        if (intent != null) {
            // "id" selects the trip and "pointid" the point shown first; missing keys give 0.
            id = intent.getExtras().getInt("id");
            pointId = intent.getExtras().getInt("pointid");
        }
        travelManager = App_Application.getInstance().getTravelManager();
        travelPoints = travelManager.getPointsById(id);
        // A null list is replaced by an empty one, so the rest of onCreate runs with no pages.
        if (travelPoints == null)
            travelPoints = new ArrayList<>();

        if (travelPoints!=null){
            // The loop iterates backward, so removing index i does not shift elements that have
            // not been visited yet.
            for (int i=travelPoints.size()-1; i>=0; i--){
                // Points without an image reference are dropped before any file lookup.
                if (travelPoints.get(i).getImageFile().equals(""))
                    travelPoints.remove(i);
                else {
                    TravelManager.TravelPoint travelPoint = travelPoints.get(i);
                    String photofullpath = travelPoint.getImageFile();
                    String photoname = "";
                    // Only the last path segment is kept, e.g. "/a/b/p1.jpg" becomes "p1.jpg".
                    // That name is looked for first in the trip's ToSend folder, then in the
                    // trip's photo album, and finally the stored full path is tried as is.
                    if (photofullpath.contains("/")) {
                        String dd[] = photofullpath.split("/");
                        photoname = dd[dd.length - 1];
                    }
                    else
                        photoname = photofullpath;

                    File photo_file = new File(travelManager.getTravelPath(id) + "/ToSend/" + photoname);
                    if (!photo_file.exists())
                        photo_file = new File(TravelManager.getPhotoAlbumPath(getApplicationContext(), travelManager.getTravelById(id)) + "/" +photoname);
                    if (!photo_file.exists())
                        photo_file = new File(travelPoint.getImageFile());

                    // A point is removed only when all three locations miss.
                    if (!photo_file.exists()) {
                        travelPoints.remove(i);
                    }
                }
            }
        }

        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "sort_type" stores the id of the chosen sort button and defaults to R.id.b1; a value
        // matching none of b1 to b5 leaves the filtered order unchanged.
        int sort_type = prefs.getInt("sort_type", R.id.b1);
        if (sort_type == R.id.b1)
            Collections.sort(travelPoints, new PointFragment.DateUpComp());
        if (sort_type == R.id.b2)
            Collections.sort(travelPoints, new PointFragment.DateDownComp());
        if (sort_type == R.id.b3)
            Collections.sort(travelPoints, new PointFragment.TypeComp());
        if (sort_type == R.id.b4)
            Collections.sort(travelPoints, new PointFragment.NameUpComp());
        if (sort_type == R.id.b5)
            Collections.sort(travelPoints, new PointFragment.NameDownComp());

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The page index is 0-based and the counter 1-based, e.g. the third of five pages
                // shows "3/5".
                positionText.setText(String.valueOf(i+1) + "/" + travelPoints.size());
                // An empty point name is replaced by the placeholder string.
                nameText.setText( travelPoints.get(i).getNamePoint().equals("") ? getString(R.string.noname_point) : travelPoints.get(i).getNamePoint());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        viewPager.setAdapter(pagerAdapter);
        // The labels are set here as well as in the listener so the starting point is labelled
        // even without a page change. If pointId is not found, the pager stays on the first page
        // and the labels keep their layout text.
        for (int i=0; i<travelPoints.size(); i++){
            if (travelPoints.get(i).getId() == pointId ){
                viewPager.setCurrentItem(i);
                positionText.setText(String.valueOf(i+1) + "/" + travelPoints.size());
                nameText.setText( travelPoints.get(i).getNamePoint().equals("") ? getString(R.string.noname_point) : travelPoints.get(i).getNamePoint());

                break;
            }
        }


        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch cancels the pending hide, shows the labels and schedules a new 5000
                // ms hide. Returning false lets the ViewPager still handle the swipe.
                if (mTimer != null)
                    mTimer.cancel();
                nameText.setVisibility(View.VISIBLE);
                positionText.setVisibility(View.VISIBLE);
                mTimer = new Timer();
                mTimer.schedule(new MyTimerTask(), 5000);
                return false;
            }
        });

        // The initial hide timer makes the labels vanish 5 seconds after opening even when the
        // screen is never touched.
        mTimer = new Timer();
        mTimer.schedule(new MyTimerTask(), 5000);
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // With no pages nothing is added, so the caller receives no "pointid".
        if (!travelPoints.isEmpty())
            intent.putExtra("pointid", travelPoints.get(viewPager.getCurrentItem()).getId());
        // -1 is the value of Activity.RESULT_OK.
        setResult(-1, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows the filtered list, so the total passed to each PhotoFragment
            // matches the counter text.
            return travelPoints.size();
        }

        @Override
        public PhotoFragment getItem(int i) {
            TravelManager.TravelPoint  travelPoint = travelPoints.get(i);
            String photofullpath = travelPoint.getImageFile();
            String photoname = "";
            if (photofullpath.contains("/")) {
                String dd[] = photofullpath.split("/");
                photoname = dd[dd.length - 1];
            }
            else
                photoname = photofullpath;
            // This repeats the three-location lookup from onCreate; if the file has disappeared
            // since then, the fragment receives an empty path.
            File photo_file = new File(travelManager.getTravelPath(id) + "/ToSend/" + photoname);
            if (!photo_file.exists())
                photo_file = new File(TravelManager.getPhotoAlbumPath(getApplicationContext(), travelManager.getTravelById(id)) + "/" + photoname);
            if (!photo_file.exists())
                photo_file = new File(travelPoint.getImageFile());

            return PhotoFragment.newInstance(photo_file.exists() ? photo_file.getAbsolutePath() : "", i+1, travelPoints.size());
        }
    }

    /**
     * TimerTask runs on the Timer's background thread, so the view changes are posted through
     * runOnUiThread and skipped once the activity is finishing.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()){
                        nameText.setVisibility(View.INVISIBLE);
                        positionText.setVisibility(View.INVISIBLE);
                    }

                }
            });

        }
    }
}
