/*
 * Shows upload statistics for the current trip. The launching intent's extras describe the latest
 * send (status text, time, text and photo counts) and fill the "current" row.
 * TravelManager.getSendInfo supplies, through a listener, the totals of sent and unsent points,
 * text points and photo points for the trip. The log button opens LogListActivity and the toolbar
 * back arrow closes the screen.
 */
package com.app.LiveGPSTracker.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;

public class SendStatActivity extends AppCompatActivity {
    private TravelManager travelManager;
    private TextView sendTotal, curTotal, sendPoint, curPoint, sendText, curText, sendPhoto, curPhoto, noPoint, noText, noPhoto;
    private Button logBtn;
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.send_stat_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        travelManager = App_Application.getInstance().getTravelManager();//Получаем экземпляр класса TravelManager

        sendTotal = findViewById(R.id.send_total);
        sendPoint = findViewById(R.id.send_point);
        sendText = findViewById(R.id.point_text);
        sendPhoto = findViewById(R.id.point_photo);

        curTotal = findViewById(R.id.send_current);
        curPoint = findViewById(R.id.current_point);
        curText = findViewById(R.id.current_text);
        curPhoto = findViewById(R.id.current_photo);

        noPoint = findViewById(R.id.nosend_point);
        noText = findViewById(R.id.nosend_text);
        noPhoto = findViewById(R.id.nosend_photo);

        logBtn = findViewById(R.id.log_button);

        logBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent logIntent = new Intent(getApplicationContext(), LogListActivity.class);
                startActivity(logIntent);
            }
        });

        // Extras are optional; without them the current row keeps its layout text.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String msg = getIntent().getExtras().getString("status");
            String datetime = "";
            // "timemillies" holds epoch milliseconds, and 0 means no time is appended. The date
            // helper receives seconds (divided by 1000) while getTime receives the raw
            // milliseconds, e.g. 90000 ms is passed as 90 to the date helper.
            if (getIntent().getExtras().getLong("timemillies") != 0 )
                datetime = TravelManager.getNormalDate(getIntent().getExtras().getLong("timemillies")/1000) +
                    " " + TravelManager.getTime(getIntent().getExtras().getLong("timemillies"));
            msg += " " + datetime;


            // Matching is a substring test on the localized error text, so the hint is appended
            // only when the status contains that exact resource string.
            if (msg.contains(getString(R.string.error_send_travel)))
            {
                msg += " " + getString(R.string.error_send_travel_hint);
            }
            curTotal.setText(msg);
            curText.setText(String.valueOf(getIntent().getExtras().getInt("textcount")));
            curPhoto.setText(String.valueOf(getIntent().getExtras().getInt("photocount")));
            // For error, no-data or not-sent statuses the sent point count is forced to 0;
            // otherwise it comes from the number of points in the last send recorded by
            // TravelManager.
            if (msg.contains(getString(R.string.error_send_travel)) || msg.contains(getString(R.string.nodata_send_travel)) || msg.contains(getString(R.string.no_send_travel)))
            {
                curPoint.setText("0");
            }
            else
                curPoint.setText(String.valueOf(travelManager.getCountlastSendedPoints()));
        }

        // The statistics rows are filled only inside the listener; a null SendInfo leaves them
        // with their layout text.
        if (travelManager != null)
            travelManager.getSendInfo(travelManager.getCurrentTravel().getId(),new TravelManager.OnSendInfoListener() {
            @Override
            public void onComlete(TravelManager.SendInfo sendInfo) {
                if (sendInfo !=null){

                    sendTotal.setText(String.valueOf(sendInfo.getSendCount()));
                    sendPoint.setText(String.valueOf(sendInfo.getSendPoint()));
                    sendText.setText(String.valueOf(sendInfo.getSendTextPoint()));
                    sendPhoto.setText(String.valueOf(sendInfo.getSendPhotoPoint()));

                    noPoint.setText(String.valueOf(sendInfo.getNoSendPoint()));
                    noText.setText(String.valueOf(sendInfo.getNoSendTextPoint()));
                    noPhoto.setText(String.valueOf(sendInfo.getNoSendPhotoPoint()));
                }
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The title is applied here, after setSupportActionBar in onCreate, so it is set again
        // each time the screen returns to the foreground.
        toolbar.setTitle(R.string.send_title);
    }
}
