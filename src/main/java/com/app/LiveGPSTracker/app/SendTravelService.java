package com.app.LiveGPSTracker.app;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the points of a trip that are not yet on the server, with the photos of its photo points
 * (from the trip's ToSend folder), in packets of one request each. Started by SendTravelReceiver
 * with the extras handmode (a send the user asked for) and travelid (another trip than the
 * current one). Tells the screens by SEND_SERVICE_INTENT (command "stop" with message, textcount
 * and photocount), keeps the result in the preferences the main screen shows and writes it to the
 * trip's send log. While the recording service sends by time, the next send is armed here.
 */
public class SendTravelService extends Service {

    private static final String Tag = "LGTA_SendTravelService";
    public static final String SEND_SERVICE_INTENT = "com.app.LiveGPSTracker.send_service_intent";
    static final String URL_SEND = "https://service-host.example/lgtsend.php";
    private static final int NOTIFICATION_ID = 100000579;
    /** points in one request */
    private static final int PACKET_SIZE = 100;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, CustomTools.get_notification(this,
                    new Intent(this, LiveGPSTracker.class),
                    R.drawable.icon,
                    0,
                    getString(R.string.send_thread_message),
                    "",
                    NOTIFICATION_ID,
                    false,
                    true));
        }
        final boolean handmode = intent != null && intent.getBooleanExtra("handmode", false);
        final int travelId = intent != null ? intent.getIntExtra("travelid", -1) : -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(handmode, travelId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void send(boolean handmode, int travelId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        if (travelManager == null) {
            sendStopBroadcast(getString(R.string.error_send_travel), 0, 0);
            return;
        }
        travelManager.writeCacheToDB();
        TravelManager.Travel travel = travelId > 0 ? travelManager.getTravelById(travelId) : travelManager.getCurrentTravel();
        if (travel == null) {
            sendStopBroadcast(getString(R.string.error_send_travel), 0, 0);
            return;
        }
        Logger.i(Tag, "Send travel " + travel.getId() + (handmode ? " by hand" : ""), true);
        String travelPath = travelManager.getTravelPath(travel.getId());
        FileManagerImpl fm = new FileManagerImpl(this, settings.getString("prefs_app_folder", "") + "/Trips/");
        FileOutputStream log = fm.CreateLogStream(travelPath);
        fm.WriteToLog(log, getString(R.string.send_travel_started) + " " + fm.GetCurrentDate(".") + " " + fm.GetCurrentTime(":", 3) + "\r\n");

        int textcount = 0;
        int photocount = 0;
        int pointcount = 0;
        String message;
        ArrayList<TravelManager.TravelPoint> points = travelManager.getNotSendedPoints(travel.getId());
        if (travel.getSiteId() <= 0) {
            message = getString(R.string.error_send_travel);
            fm.WriteToLog(log, getString(R.string.send_travel_track_error1) + "\r\n");
        } else if (points.isEmpty()) {
            message = getString(R.string.nodata_send_travel);
        } else {
            message = getString(R.string.stop_send_travel);
            for (int from = 0; from < points.size(); from += PACKET_SIZE) {
                ArrayList<TravelManager.TravelPoint> packet = new ArrayList<>(points.subList(from, Math.min(points.size(), from + PACKET_SIZE)));
                String answer = sendPacket(travel, packet, travelPath + "/ToSend/");
                if (answer != null) {
                    message = getString(R.string.error_send_travel);
                    fm.WriteToLog(log, getString(R.string.send_log_answer) + " " + answer + "\r\n");
                    break;
                }
                travelManager.setPointsSended(packet);
                for (TravelManager.TravelPoint p : packet) {
                    if (p.getPointType() == 1 || p.getPointType() == 2) {
                        textcount++;
                    } else if (p.getPointType() == 3) {
                        photocount++;
                    }
                }
                pointcount += packet.size();
            }
            fm.WriteToLog(log, getString(R.string.send_log_points, pointcount, textcount, photocount) + "\r\n");
        }
        fm.WriteToLog(log, message + "\r\n");
        fm.WriteToLog(log, getString(R.string.send_travel_time_end) + " " + fm.GetCurrentDate(".") + " " + fm.GetCurrentTime(":", 3) + "\r\n");
        fm.WriteToLog(log, "------------------------\r\n");
        fm.CloseLogFile(log);

        long time = System.currentTimeMillis();
        settings.edit()
                .putString("send_msg", message)
                .putString("send_time", TravelManager.getTime(time) + "\n" + TravelManager.getNormalDate(time / 1000))
                .putInt("send_textcount", textcount)
                .putInt("send_photocount", photocount)
                .putLong("timemillies", time)
                .commit();

        sendStopBroadcast(message, textcount, photocount);

        // Sending by time: the recording service armed the first send, each send arms the next.
        TravelManager.Travel current = travelManager.getCurrentTravel();
        if (current != null && current.getId() == travel.getId() && current.getSendType() == 0
                && ServiceManagerImpl.isServiceRunning(this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
            CustomTools.start_alarm(getApplicationContext(), new Intent(getApplicationContext(), SendTravelReceiver.class),
                    "Send track", 14, current.getIntervalInMinutes() * 60000);
        }
    }

    /**
     * One request: login, passmd, trip (the trip's site id), points (a line a point: its fields as
     * for a point request, form-encoded, with photoname for a photo) and photo&lt;n&gt; (base64 JPEG
     * of the n-th point of the packet). The answer is [{"result":"1000","ids":"&lt;site id of each
     * point, comma-separated&gt;"}]; the points get their site ids. Returns null when sent, else
     * the answer (empty when the server was not reached).
     */
    private String sendPacket(TravelManager.Travel travel, ArrayList<TravelManager.TravelPoint> packet, String photoPath) {
        HashMap<String, String> params = new HashMap<>();
        params.put("trip", String.valueOf(travel.getSiteId()));
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < packet.size(); i++) {
            TravelManager.TravelPoint p = packet.get(i);
            HashMap<String, String> fields = TravelManager.pointParams(p);
            File photoFile = new File(photoPath + new File(p.getImageFile()).getName());
            if (p.getPointType() == 3 && photoFile.isFile()) {
                try {
                    params.put("photo" + i, Base64.encodeToString(FileManagerImpl.readBytes(photoFile), Base64.NO_WRAP));
                    fields.put("photoname", photoFile.getName());
                } catch (IOException e) {
                    Logger.e(Tag, "Photo not read: " + photoFile, e, true);
                }
            }
            lines.append(HttpTools.buildPostParameters(fields)).append("\n");
        }
        params.put("points", lines.toString());
        String answer = TravelManager.post(getApplicationContext(), URL_SEND, params);
        try {
            JSONObject o = new JSONArray(answer).getJSONObject(0);
            if (o.getString("result").equals("1000")) {
                String[] ids = o.getString("ids").split(",");
                for (int i = 0; i < packet.size() && i < ids.length; i++) {
                    packet.get(i).setSiteid(Integer.parseInt(ids[i].trim()));
                }
                return null;
            }
            return o.getString("result");
        } catch (JSONException | NumberFormatException e) {
            Logger.e(Tag, "Answer: " + answer, e, true);
        }
        return answer;
    }

    private void sendStopBroadcast(String message, int textcount, int photocount) {
        Intent in = new Intent(SEND_SERVICE_INTENT);
        in.putExtra("command", "stop");
        in.putExtra("message", message);
        in.putExtra("textcount", textcount);
        in.putExtra("photocount", photocount);
        sendBroadcast(in);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
