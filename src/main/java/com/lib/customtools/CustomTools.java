/*
 * Static helpers for an Android app: network and Wi-Fi checks, building and posting notifications,
 * toasts, clipboard and file utilities, version and permission lookups, scheduling through
 * AlarmManager and JobScheduler, bundle conversion, and a password-driven letter-shift cipher. The
 * class holds no instance state. The only shared fields are the log tag and the alphabet string
 * that Code and Decode both index. ShowNotification builds through get_notification and posts the
 * result under the given index. The JobScheduler overload of start_service and start_job both call
 * stop_job before scheduling, so earlier pending jobs for the same service are cancelled first,
 * and stop_alarm cancels what start_alarm scheduled only when handed an equal intent.
 */
package com.lib.customtools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CustomTools {

    /**
     * Log tag for messages this class writes under its own name; several methods take a parameter
     * also named Tag that shadows it, so inside those methods Tag means the caller's tag.
     */
    private static final String Tag = "CustomTools";

    /** Проверяет наличие подключения к интернету */
    public static boolean haveNetworkConnection(Context c, final String Tag) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks run in order Wi-Fi, mobile, then whatever network is active, and the first
        // connected one wins and is logged under the caller's tag; getNetworkInfo can return null
        // for a type the device lacks, hence the null checks.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            Logger.i(Tag, "Internet works. Wi-Fi connection", true);
            return true;
        }
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            Logger.i(Tag, "Internet works. Mobile connection", true);
            return true;
        }
        // The active-network lookup catches connections of other types that the two typed lookups
        // above do not cover.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Logger.i(Tag, "Internet works. Active network connection", true);
            return true;
        }

        // Reached only when none of the three lookups reports a connected network.
        Logger.i(Tag, "Not Internet. Not connection", true);
        return false;
    }

    /**
     * Мягкое постоянное подключение к Wi-Fi
     * 
     * @param c контекст
     */
    public static WifiManager.WifiLock keepWiFiConnection(Context c) {
        WifiManager wManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wfLock = null;
        // Returns null when the Wi-Fi service is unavailable; otherwise the lock comes back
        // already acquired, and the caller owns it and must pass it to releaseWiFiConnection to
        // let the radio sleep again.
        if (wManager != null) {
            wfLock = wManager.createWifiLock("0 Backup wifi lock");
            wfLock.acquire();
        }
        return wfLock;
    }

    /**
     * Отключает Wi-Fi соединение
     * 
     * @param lock переменная Wi-Fi соединения
     */
    public static void releaseWiFiConnection(WifiManager.WifiLock lock) {
        // Releasing only a held lock makes a null argument or a repeated call do nothing; a
        // reference-counted lock released more times than acquired would throw.
        if (lock != null && lock.isHeld()) {
            lock.release();
        }

    }

    /** Проверяет включен ли wi-fi */
    public static boolean checkWifiOnAndConnected(Context c) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) { // Wi-Fi адаптер включен

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // getNetworkId returns -1 when the adapter is on but not associated with any network,
            // so enabled but idle Wi-Fi counts as not connected.
            if (wifiInfo.getNetworkId() == -1) {
                return false; // Не подключено к сети

            } else {

                return true; // Подключено к сети
            }

        } else {
            return false; // Wi-Fi адаптер выключен
        }

    }

    /**
     * Проверяет включен ли экран
     * 
     * @param context контекст
     * @return true - включен, false - выключен
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powermag = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // From API 20 isInteractive takes the place of the older isScreenOn; both report whether
        // the device is awake for user interaction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powermag.isInteractive();
        } else {
            isScreenOn = powermag.isScreenOn();
        }
        return isScreenOn;
    }

    /**
     * Показывает режим нотификации
     * 
     * @param icon идентификатор иконки из drawable
     * @param text текст
     * @param subText подзаголовок
     * @param large_icon идентификатор большой иконки из drawable
     * @param index индекс нотификации
     * @param clear_on_click true - может быть очищена по нажатию
     * @param no_clear true - не может быть очищена
     * @param act_intent интент
     * @param mNM ссылка на NotificationManager
     */
    public static void ShowNotification(Context context,
            Intent act_intent,
            NotificationManager mNM,
            int icon,
            int large_icon,
            String text,
            String subText,
            int index,
            boolean clear_on_click,
            boolean no_clear) {

        // A null manager makes the call do nothing; index is the notification id, so posting again
        // with the same index replaces the earlier notification instead of adding a second one.
        if (mNM != null) {
            mNM.notify(index,
                    get_notification(context, act_intent, icon, large_icon, text, subText, index, clear_on_click, no_clear));
        }
    }

    /**
     * Показывает режим нотификации
     * 
     * @param icon идентификатор иконки из drawable
     * @param text текст
     * @param subText подзаголовок
     * @param large_icon идентификатор большой иконки из drawable
     * @param index индекс нотификации
     * @param clear_on_click true - может быть очищена по нажатию
     * @param no_clear true - не может быть очищена
     * @param act_intent интент
     * @param mNM ссылка на NotificationManager
     * @param stopIntent интент кнопки 'Стоп'
     */
    public static void ShowNotification(Context context,
            Intent act_intent,
            NotificationManager mNM,
            int icon,
            int large_icon,
            String text,
            String subText,
            int index,
            boolean clear_on_click,
            boolean no_clear,
            Intent stopIntent) {

        // Same as the shorter overload, but built through the get_notification variant that may
        // add a stop action from stopIntent.
        if (mNM != null) {
            mNM.notify(index,
                    get_notification(context, act_intent, icon, large_icon, text, subText, index, clear_on_click, no_clear, stopIntent));
        }
    }

    /**
     * Возвращает нотификацию
     * 
     * @param icon идентификатор иконки из drawable
     * @param text текст
     * @param subText подзаголовок
     * @param large_icon идентификатор большой иконки из drawable
     * @param index индекс нотификации
     * @param clear_on_click true - может быть очищена по нажатию
     * @param no_clear true - не может быть очищена
     * @param act_intent интент
     */
    public static Notification get_notification(Context context,
            Intent act_intent,
            int icon,
            int large_icon,
            String text,
            String subText,
            int index,
            boolean clear_on_click,
            boolean no_clear) {

        act_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // setFlags overwrites rather than adds, so the line above has no lasting effect and the
        // intent ends with CLEAR_TOP and SINGLE_TOP: an existing instance of the target activity
        // is brought forward and receives the intent instead of a new copy starting.
        act_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means an equal intent reuses one shared
        // PendingIntent whose extras are refreshed to those of the latest call.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, act_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android 8.0 a notification must name a channel; the channel id here is fixed, and
        // registering it again with the same id does not create a second channel, so doing it on
        // every build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "Service_LGT";
            String CHANNEL_ONE_NAME = "Main channel";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, 2);

            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ONE_ID)
                    .setSmallIcon(icon)
                    .setContentText(text)
                    .setAutoCancel(clear_on_click)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(no_clear)
                    .setContentIntent(contentIntent);
            // subText must not be null, since equals is called on it; an empty string leaves the
            // sub-text line unset.
            if (!subText.equals(""))
                builder.setSubText(subText);

            // A large_icon of 0 means no large icon; any other value is decoded from resources
            // into a Bitmap on each call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && large_icon != 0)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon));
            return builder.build();

        } else {

            // Before Android 8.0 there are no channels, so the compat builder is created without a
            // channel id; the settings otherwise mirror the branch above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon)
                    .setContentText(text)
                    .setAutoCancel(clear_on_click)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(no_clear)
                    .setContentIntent(contentIntent);
            if (!subText.equals(""))
                builder.setSubText(subText);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && large_icon != 0)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon));

            return builder.build();

        }

    }

    /**
     * Возвращает нотификацию
     * 
     * @param icon идентификатор иконки из drawable
     * @param text текст
     * @param subText подзаголовок
     * @param large_icon идентификатор большой иконки из drawable
     * @param index индекс нотификации
     * @param clear_on_click true - может быть очищена по нажатию
     * @param no_clear true - не может быть очищена
     * @param act_intent интент
     * @param stopIntent интент кнопки 'Стоп'
     */

    public static Notification get_notification(Context context,
            Intent act_intent,
            int icon,
            int large_icon,
            String text,
            String subText,
            int index,
            boolean clear_on_click,
            boolean no_clear,
            Intent stopIntent) {

        // Unlike the shorter overload only CLEAR_TOP is set, and FLAG_CANCEL_CURRENT cancels any
        // earlier PendingIntent with request code 0 and an equal intent before creating a new one,
        // so a copy held by an older notification stops working.
        act_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, act_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "Service_LGT";
            String CHANNEL_ONE_NAME = "Main channel";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, 2);

            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ONE_ID)
                    .setSmallIcon(icon)
                    .setContentText(text)
                    .setAutoCancel(clear_on_click)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(no_clear)
                    .setContentIntent(contentIntent);

            // The stop button is added only in the app whose package name passes this check, only
            // while the is_buttons_blocked preference is false (default false) and
            // stop_btn_notification is true (default true), and only when stopIntent is given;
            // with no stored preferences the button appears.
            if (context.getPackageName().contains("com.app.realtimetracker")) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                if (!sharedPref.getBoolean("is_buttons_blocked", false)) {

                    if (sharedPref.getBoolean("stop_btn_notification", true)) {
                        if (stopIntent != null) {
                            // The action is set on the caller's own intent object, so the service
                            // receiving the tap can tell a stop request from other starts by this
                            // action.
                            stopIntent.setAction("com.app.realtimetracker.stop_action");
                            // Request code 0 is shared, so stop PendingIntents built from equal
                            // intents in later calls resolve to the same one.
                            PendingIntent pendingStopIntent = PendingIntent.getService(context, 0,
                                    stopIntent, PendingIntent.FLAG_IMMUTABLE);
                            builder.addAction(R.drawable.ic_action_stop,
                                    context.getString(R.string.action_stop),
                                    pendingStopIntent);

                        }

                    }

                }
            }

            if (!subText.equals(""))
                builder.setSubText(subText);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && large_icon != 0)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon));
            return builder.build();

        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon)
                    .setContentText(text)
                    .setAutoCancel(clear_on_click)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(no_clear)
                    .setContentIntent(contentIntent);

            if (context.getPackageName().contains("com.app.realtimetracker")) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                if (!sharedPref.getBoolean("is_buttons_blocked", false)) {

                    if (sharedPref.getBoolean("stop_btn_notification", true)) {
                        if (stopIntent != null) {
                            stopIntent.setAction("com.app.realtimetracker.stop_action");
                            // Below Android 8.0 the stop PendingIntent is created with no flags;
                            // the rules for showing the button are the same as above.
                            PendingIntent pendingStopIntent = PendingIntent.getService(context, 0,
                                    stopIntent, 0);
                            builder.addAction(R.drawable.ic_action_stop,
                                    context.getString(R.string.action_stop),
                                    pendingStopIntent);

                        }

                    }

                }
            }

            if (!subText.equals(""))
                builder.setSubText(subText);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && large_icon != 0)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon));

            return builder.build();

        }

    }

    /**
     * Возвращает нотификацию c указанием индекса канала (нужен для Android 8.0)
     * 
     * @param CHANNEL_ID идентификатор канала
     * @param icon идентификатор иконки из drawable
     * @param text текст
     * @param subText подзаголовок
     * @param large_icon идентификатор большой иконки из drawable
     * @param clear_on_click true - может быть очищена по нажатию
     * @param no_clear true - не может быть очищена
     * @param act_intent интент
     */
    public static Notification get_chanel_notification(Context context,
            String CHANNEL_ID,
            Intent act_intent,
            int icon,
            int large_icon,
            String text,
            String subText,
            boolean clear_on_click,
            boolean no_clear) {

        act_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, act_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification.Builder with a channel id is an Android 8.0 constructor, and the channel is
        // not registered here, so CHANNEL_ID must name a channel the caller already created;
        // unlike get_notification, large_icon is decoded with no check for 0, and the category
        // marks this as a service notification.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon))
                .setContentText(text)
                .setAutoCancel(clear_on_click)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getText(R.string.app_name))
                .setOngoing(no_clear)
                .setContentIntent(contentIntent);
        if (!subText.equals(""))
            builder.setSubText(subText);

        return builder.build();

    }

    /**
     * Возвращает нотификацию c указанием индекса канала (нужен для Android 8.0)
     * 
     * @param CHANNEL_ID идентификатор канала
     * @param icon идентификатор иконки из drawable
     * @param text текст
     * @param subText подзаголовок
     * @param large_icon идентификатор большой иконки из drawable
     * @param clear_on_click true - может быть очищена по нажатию
     * @param no_clear true - не может быть очищена
     * @param act_intent интент
     * @param stopIntent интент кнопки 'Стоп'
     */
    public static Notification get_chanel_notification(Context context,
            String CHANNEL_ID,
            Intent act_intent,
            int icon,
            int large_icon,
            String text,
            String subText,
            boolean clear_on_click,
            boolean no_clear,
            Intent stopIntent) {

        act_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, act_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // NotificationCompat.Builder accepts the channel id on every API level and ignores it
        // before 8.0, so this overload does not need the 8.0-only constructor; the stop button
        // follows the same preference and package rules as in get_notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), large_icon))
                .setContentText(text)
                .setAutoCancel(clear_on_click)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getText(R.string.app_name))
                .setOngoing(no_clear)
                .setContentIntent(contentIntent);

        if (context.getPackageName().contains("com.app.realtimetracker")) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sharedPref.getBoolean("is_buttons_blocked", false)) {

                if (sharedPref.getBoolean("stop_btn_notification", true)) {
                    if (stopIntent != null) {
                        stopIntent.setAction("com.app.realtimetracker.stop_action");
                        PendingIntent pendingStopIntent = PendingIntent.getService(context, 0,
                                stopIntent, PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.drawable.ic_action_stop,
                                context.getString(R.string.action_stop),
                                pendingStopIntent);

                    }

                }

            }
        }

        if (!subText.equals(""))
            builder.setSubText(subText);

        return builder.build();

    }

    /**
     * Показывает всплывающее сообщение
     * 
     * @param context контекст
     * @param text текст сообщения
     */
    public static void ShowToast(Context context, String text) {

        // A null context is ignored; the toast uses the long duration and is centered on screen.
        if (context != null) {
            Toast main_toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            main_toast.setGravity(Gravity.CENTER, 0, 0);
            main_toast.show();
        }

    }

    /**
     * Перезагружает активность
     * 
     * @param a активность
     */
    public static final void recreateActivityCompat(final Activity a) {
        // Activity.recreate exists from API 11; older versions finish and restart the activity
        // with its original intent, overriding the transition to 0 before and after so the restart
        // shows no animation.
        if (Build.VERSION.SDK_INT >= 11) {
            a.recreate();
        } else {
            final Intent intent = a.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            a.finish();
            a.overridePendingTransition(0, 0);
            a.startActivity(intent);
            a.overridePendingTransition(0, 0);
        }
    }

    /**
     * Переводит строку в MD5
     * 
     * @param ToMD5 строка для перевода
     */
    public static String getMD5String(String ToMD5) {

        MessageDigest md5 = null;
        try {
            // If MD5 is unavailable md5 stays null, the resulting NullPointerException in the next
            // block is caught, and the method returns an empty string; a null input ends the same
            // way.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            Logger.e("MD5", "NoSuchAlgorithmException", e1, false);
        }

        StringBuffer hexString = new StringBuffer();
        try {
            // The string's bytes come from the platform default charset, so the same text hashes
            // the same only under the same charset.
            md5.update(ToMD5.getBytes());

            byte[] digest = md5.digest();
            for (byte aDigest : digest) {
                // Masking with 0xFF turns the signed byte into 0..255 before formatting, so byte
                // -1 prints as "ff" and byte 10 as "0a"; the 16-byte digest gives 32 lowercase hex
                // characters.
                hexString.append(String.format("%02x", 0xFF & aDigest));
            }
        } catch (NullPointerException e) {
            Logger.e(Tag, "NullPointerException", e, false);
        }

        return hexString.toString();
    }

    /**
     * Копирует строку в буфер обмена
     * 
     * @param toCopy строка
     */
    @SuppressWarnings("deprecation")
    public static void CopyToClipboard(Context context, String toCopy) {

        // API 11 and below use the older text ClipboardManager, which takes plain text directly;
        // newer versions wrap the text in a ClipData labelled "RTT".
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(toCopy);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("RTT", toCopy);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Загружает изображение из файла и уменьшает его до 40x40
     *
     * @param file_path путь к файлу изображения
     * @return изображение или null, если файл не удалось прочитать
     */
    public static Drawable get_drawable_from_path(Context c, String file_path) {

        Drawable d = null;
        // decodeFile returns null when the file is missing or not a decodable image, and null is
        // then returned.
        Bitmap bm = BitmapFactory.decodeFile(file_path);
        if (bm != null) {
            Resources resources = c.getResources();
            final int sideSize = 40;
            // The bitmap is forced to 40x40 pixels regardless of its aspect ratio and without
            // filtering, so non-square images are stretched.
            d = new BitmapDrawable(resources, Bitmap.createScaledBitmap(bm, sideSize, sideSize, false));
        }

        return d;
    }

    /** Возвращает текущую дату */
    public static String get_current_date(String separator, int date_format) {

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence month + 1 below: the month field 2 prints as "03".
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), day = calendar.get(Calendar.DAY_OF_MONTH);

        // Format 0 puts the year first and 1 puts the day first; %02d pads day and month to two
        // digits while the year keeps all its digits, and any other date_format returns an empty
        // string.
        if (date_format == 0) {// yyyy-mm-dd
            return String.format("%02d%s%02d%s%02d", year, separator, month + 1, separator, day);
        } else if (date_format == 1) { // dd-mm-yyyy
            return String.format("%02d%s%02d%s%02d", day, separator, month + 1, separator, year);
        }

        return "";
    }

    /** Возвращает текущее время */
    public static String get_current_time() {

        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sek = calendar.get(Calendar.SECOND);

        // Fields are joined with no separator in 24-hour form, so 21:05:07 becomes "210507".
        return String.format("%02d%02d%02d", hours, min, sek);
    }

    /** Возвращает размер папки */
    public static long getFolderSize(File dir) {
        // Sums file lengths recursively; listFiles returns null for a plain file or an unreadable
        // directory, and the caught NullPointerException makes such an entry count as 0.
        long size = 0;
        try {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                } else
                    size += getFolderSize(file);
            }
        } catch (NullPointerException e) {}
        return size;
    }

    /** Удаляет папку */
    public static boolean deleteDir(File dir) {

        // Children are deleted depth first and the walk stops at the first failure, returning
        // false with some entries already removed; a plain file skips the loop and is deleted
        // directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Проверка на доступ к файлу (данная функция поддерживает файлы на sdcard)
     * 
     * @param file_path полный путь к файлу
     * @return true - если есть доступ на запись
     */
    public static boolean is_write_access(String file_path) {

        File f = new File(file_path);
        // For an existing directory, writability is tested by creating and deleting a probe file
        // named test.txt inside it; if that file already exists createNewFile returns false, and
        // so does this method.
        if (f.isDirectory() && f.exists()) {
            File tempFile = new File(file_path + "/test.txt");
            try {
                if (tempFile.createNewFile()) {
                    tempFile.delete();
                    return true;
                }
            } catch (IOException e) {
                return false;
            }

            return false;
        } else if (f.isDirectory() && !f.exists()) {
            boolean success = f.mkdirs();
            if (success) {
                return true;
            } else {
                return false;
            }

        } else {
            // Any other path is treated as a file: it counts as writable only if it can be newly
            // created, and it is deleted again at once; an existing file yields false because
            // createNewFile never overwrites.
            try {
                if (f.createNewFile()) {
                    f.delete();
                    return true;
                }
            } catch (IOException e) {
                return false;
            }

            return false;
        }
    }

    /**
     * Возвращает текстовый ресурс
     * 
     * @param resource_name имя ресурса
     * @return если текстовый ресурс отсутствует, то вернет пустую строку
     */
    public static String get_string(Context c, String resource_name) {

        String res = "";
        try {
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws, which the
            // catch turns into the empty result.
            res = c.getString(c.getResources().getIdentifier(resource_name, "string", c.getPackageName()));

        } catch (Exception e) {
            Logger.e("get_string", "", e, false);
        }
        return res;
    }

    public static String get_version_name(Context context) {

        String version = "";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            0).versionName;
            // A "-ext" part is removed from the version name, so "2.1-ext" becomes "2.1"; if the
            // package lookup fails the empty string is returned.
            if (version.contains("-ext")) {
                version = version.replace("-ext", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, true);
        }
        return version;
    }

    public static int get_version_code(Context context) {

        int versionCode = 0;
        try {
            // Stays 0 when package info cannot be read.
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, true);
        }
        return versionCode;
    }

    /**
     * Проверка прав доступа.
     * 
     * @param c контекст
     * @param permition строка разрешения
     */

    public static boolean check_permission(Context c, String permition) {
        // Below API 23 permissions are granted at install, so true is returned without checking;
        // from 23 a null context or a permission not granted gives false.
        return !(Build.VERSION.SDK_INT >= 23 && (c == null || ContextCompat.checkSelfPermission(c, permition) !=
                PackageManager.PERMISSION_GRANTED));

    }

    /**
     * Запускает сервис.
     * 
     * @param c контекст
     * @param intent интент сервиса
     * @param pause_before_start задержка запуска сервиса в секундах
     */
    public static void start_service(Context c, Intent intent, int pause_before_start) {

        // Starts the service pause_before_start seconds from now by firing a PendingIntent from
        // AlarmManager; request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for an
        // equal intent, and setting an alarm for the same PendingIntent replaces the earlier
        // alarm.
        AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(c,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android 8.0 the service is started through getForegroundService, which replaces the
        // PendingIntent built above; the started service is expected to call startForeground soon
        // after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pi = PendingIntent.getForegroundService(c,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(System.currentTimeMillis());
        startTime.add(Calendar.SECOND, pause_before_start);

        PowerManager m = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the alarm may fire during Doze but is inexact; API 19 to 22 use an exact
            // alarm, and older versions use set, which was exact on those versions.
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pi);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <
                Build.VERSION_CODES.M) { // для АПИ с 19 до 22 версии
            mgr.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pi);


        } else { // для АПИ ниже 19 версии
            mgr.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pi);
        }

    }

    public static int start_service(Context t, String service_name, PersistableBundle params, Class<?> service,
            int pause_before_start) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName componentName = new ComponentName(t, service);
            JobInfo.Builder builder;
            // The job id is the current time in milliseconds cast to int, keeping only the low 32
            // bits, so it can be negative and differs between calls made in different
            // milliseconds.
            int id = (int)new Date().getTime();
            if (params == null)
                params = new PersistableBundle();
            // When a bundle is passed, service_name is written into the caller's own bundle, so
            // that bundle is changed.
            params.putString("service_name", service_name);
            builder = new JobInfo.Builder(id, componentName).setExtras(params);

            // For example pause 5 gives a window from 5000 ms to 6000 ms after scheduling; the
            // deadline forces the run at the end of it even if the network constraint is unmet.
            builder.setMinimumLatency(TimeUnit.SECONDS.toMillis(pause_before_start));
            builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(pause_before_start + 1));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(1), JobInfo.BACKOFF_POLICY_LINEAR);

            // "jobscheduler" is the value of Context.JOB_SCHEDULER_SERVICE.
            JobScheduler tm = (JobScheduler)t.getSystemService("jobscheduler");
            List<JobInfo> testInfo = tm.getAllPendingJobs();
            if (testInfo != null)
                Logger.i(Tag, "Count of planing jobs: " + String.valueOf(testInfo.size()), true);

            // Runs after the new JobInfo is built but before it is scheduled, so only earlier jobs
            // for this service are cancelled: those with no "intent" extra or whose "intent"
            // equals this class's tag. The scheduler's result code is returned, and 0 below
            // Lollipop.
            stop_job(t, service, Tag);
            return tm.schedule(builder.build());

        }
        return 0;
    }

    public static PersistableBundle toPersistableBundle( Bundle bundle ){
        if( bundle == null )
            return null;

        PersistableBundle persistable = new PersistableBundle();
        // Only values of the types accepted by isPersistableBundleType are copied; anything else,
        // including null values and nested Bundle objects, is dropped without error, so the result
        // may have fewer keys than the input.
        for( String key : bundle.keySet() ){
            Object o = bundle.get( key );

            if( isPersistableBundleType( o ) )
                putIntoBundle( persistable, key, o );
        }
        return persistable;
    }

    public static boolean isPersistableBundleType( Object o ){
        return o instanceof PersistableBundle
                || o instanceof Integer || o instanceof int[]
                || o instanceof Long || o instanceof long[]
                || o instanceof Double || o instanceof double[]
                || o instanceof String || o instanceof String[]
                || o instanceof Boolean || o instanceof boolean[];
    }

    public static void putIntoBundle( BaseBundle bundle, String key, Object value ) throws IllegalArgumentException {
        if( value == null )
            throw new IllegalArgumentException( "Unable to determine type of null values" );

        // Dispatches on the value's runtime type to the matching typed put; a null value or any
        // type not listed here throws IllegalArgumentException.
        if( value instanceof Integer )
            bundle.putInt( key, ((Integer)value) );
        else if( value instanceof int[] )
            bundle.putIntArray( key, ((int[])value) );
        else if( value instanceof Long )
            bundle.putLong( key, ((Long)value) );
        else if( value instanceof long[] )
            bundle.putLongArray( key, ((long[])value) );
        else if( value instanceof Double )
            bundle.putDouble( key, ((Double)value) );
        else if( value instanceof double[] )
            bundle.putDoubleArray( key, ((double[])value) );
        else if( value instanceof String )
            bundle.putString( key, ((String)value) );
        else if( value instanceof String[] )
            bundle.putStringArray( key, ((String[])value) );
        else if( value instanceof Boolean )
            bundle.putBoolean( key, ((Boolean)value) );
        else if( value instanceof boolean[] )
            bundle.putBooleanArray( key, ((boolean[])value) );
        else if( value instanceof PersistableBundle ){
            // A nested PersistableBundle is stored as is into a PersistableBundle target and
            // converted with toBundle for a Bundle target; for any other BaseBundle subtype
            // nothing is stored.
            if( bundle instanceof PersistableBundle )
                ((PersistableBundle)bundle).putPersistableBundle( key, ((PersistableBundle)value) );
            else if( bundle instanceof Bundle )
                ((Bundle)bundle).putBundle( key, toBundle( ((PersistableBundle)value) ) );
        } else
            throw new IllegalArgumentException( "Objects of type " + value.getClass().getSimpleName() + " can not be put into a " + BaseBundle.class.getSimpleName() );
    }

    public static Bundle toBundle( PersistableBundle persistableBundle ){
        if( persistableBundle == null )
            return null;

        Bundle bundle = new Bundle();
        // putAll copies the top-level entries; a null argument yields null instead.
        bundle.putAll( persistableBundle );
        return bundle;
    }

    /**
     * Включает alarm.
     * 
     * @param intent интент для рассылки
     * @param Tag тег для логов
     * @param on_time поле Calendar, к которому добавляется задержка
     * @param delay величина задержки
     */
    public static void start_alarm(Context c, Intent intent, String Tag, int on_time, int delay) {

        Logger.i(Tag, "Start alarm", true);

        AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT discards a previous PendingIntent for an equal intent, and the
        // cancel below removes any alarm still registered for it before the new time is set.
        PendingIntent pi = PendingIntent.getBroadcast(c,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mgr.cancel(pi);

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(System.currentTimeMillis());
        // on_time is a Calendar field constant and delay an amount of that field, so on_time =
        // Calendar.MINUTE with delay 15 schedules the broadcast 15 minutes from now.
        startTime.add(on_time, delay);

        PowerManager m = (PowerManager)c.getSystemService(Context.POWER_SERVICE);

        // From API 23 the alarm is exact and may fire during Doze; API 19 to 22 use setExact, and
        // older versions use set, which was exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Для API от 23 версии
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pi);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // для АПИ с 19 по 22 версии
            mgr.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pi);

        } else // для АПИ ниже 19 версии
            mgr.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pi);

    }

    /**
     * Создает новый Job.
     * 
     * @param t - контекст
     * @param service - сервис для старта
     * @param params - параметры сервиса
     * @param interval - интервал запуска
     * @param intain - тег для логов и отключения предыдущего джоба
     */
    public static int start_job(Context t, Class<?> service, PersistableBundle params, long interval, String intain) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Logger.i(intain, "Create new job " + service.getName(), true);

            ComponentName componentName = new ComponentName(t, service);
            JobInfo.Builder builder;

            int id = (int)new Date().getTime();
            if (params == null)
                params = new PersistableBundle();

            // Earlier pending jobs for this service whose "intent" extra is empty or equals intain
            // are cancelled first; params is not given an "intent" extra here, so a caller that
            // wants tag-based cancellation later must put it in params.
            stop_job(t, service, intain); // При старте нового джоба, удаляем предыдущию
            builder = new JobInfo.Builder(id, componentName).setExtras(params);

            // Minimum latency and deadline are both interval milliseconds, so the job becomes due
            // exactly interval ms after scheduling, and an interval of 0 runs it as soon as
            // possible; idle and charging are not required.
            builder.setMinimumLatency(interval);
            builder.setOverrideDeadline(interval);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);

            builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(1), JobInfo.BACKOFF_POLICY_LINEAR);

            JobScheduler tm = (JobScheduler)t.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = tm.schedule(builder.build());

            // schedule returns a positive value on success; these two log lines use the class tag,
            // not intain.
            if (result > 0)
                Logger.i(Tag, "New job created", true);
            else {
                Logger.i(Tag, "New job dosn't created", true);
            }

            // Lists every pending job of the app after scheduling, which shows whether stop_job
            // left duplicates behind.
            List<JobInfo> testInfo = tm.getAllPendingJobs();
            if (testInfo != null) {
                Logger.i(intain, "Num of planned jobs " + String.valueOf(testInfo.size()) + "\n", true);
                // Выводим все запланированные джобы
                for (JobInfo jinfo : testInfo) {
                    Logger.i(intain, "job: " + jinfo.getService()
                            .getClassName() + "\n", true);
                }

            } else {
                Logger.i(intain, "Num of planned jobs 0", true);
            }

            // The scheduler's result code is returned; below Lollipop nothing is scheduled and 0
            // is returned.
            return result;

        }
        return 0;
    }

    /**
     * Стоп job.
     * 
     * @param context контекст
     * @param service класс из которого будет искаться job для отключения
     * @param tag строка из Tag. Если строка пустая, то отключает джоб без указания параметра
     */
    public static void stop_job(Context context, Class<?> service, String tag) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            JobScheduler tm = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> testInfo = tm.getAllPendingJobs();

            if (testInfo != null) {
                // Перебираем все запланированные джобы
                for (JobInfo jinfo : testInfo) {
                    // Matching uses contains on the class name, so a job whose service name
                    // includes the given canonical name, for example that name plus a suffix, also
                    // matches.
                    if (jinfo.getService().getClassName().contains(service.getCanonicalName())) {
                        PersistableBundle ExBundles = jinfo.getExtras();
                        String intain = "";

                        if (ExBundles != null && ExBundles.containsKey("intent"))
                            intain = ExBundles.getString("intent");

                        // Among matching jobs, one with no "intent" extra or an empty one is
                        // cancelled whatever tag is, and a tagged one only when its tag equals
                        // tag: with tag "A", a job tagged "A" is cancelled, one tagged "B" is
                        // kept, and an untagged one is cancelled.
                        if (intain.equals("")) {
                            tm.cancel(jinfo.getId());
                            Logger.i(tag, "Stop job " + service.getName(), true);

                        } else {
                            if (intain.equals(tag)) {
                                tm.cancel(jinfo.getId());
                                Logger.i(tag, "Stop job " + service.getName(), true);
                            }

                        }

                    }

                }

            }

        }
    }

    /**
     * Срубает все джобы
     * 
     * @param context контекст
     * @param tag строка из Tag
     */
    public static void stopAlljobs(Context context, String tag) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            JobScheduler tm = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll removes every job this app scheduled, not only those for one service.
            tm.cancelAll();
        }
    }

    /**
     * Отключает alarm.
     * 
     * @param intent интент сигнала
     * @param Tag тег для логов
     */
    public static void stop_alarm(Context c,
            Intent intent,
            String Tag) {

        Logger.i(Tag, "Stop alarm", true);
        AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);

        // The intent must be equal to the one passed to start_alarm by Intent.filterEquals, which
        // ignores extras; otherwise a different PendingIntent is made and the scheduled alarm
        // stays.
        PendingIntent pi = PendingIntent.getBroadcast(c,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mgr.cancel(pi);

        return ;
    }

    /**
     * Ordered character set used by Code and Decode: Latin upper and lower case, digits, Russian
     * upper and lower case, then "-" and "_"; a character's position in this string is what gets
     * shifted.
     */
    private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890"
            +
            "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя-_";

    /**
     * Shifts each character forward through alphabet by an amount taken from the next password
     * character, cycling through the password; Decode with the same password reverses it.
     */
    public static String Code(String incode, String pass) {

        String result = "";
        int index = 0;

        for (int i = 0; i < incode.length(); i++) {

            // Character 32 is a space: it is copied unchanged, but index still advances below, so
            // spaces use up password positions.
            if (incode.charAt(i) == 32) {
                result = result + " ";

            } else {
                // Wraps the password position back to 0 after its last character, so password "ab"
                // on "xyz" uses a, b, then a again.
                if (index >= pass.length()) {
                    index = 0;
                }
                // For positions 1 onward (index - 1) % pass.length() + 1 equals index, and for
                // index 0 with a password longer than one character Java's -1 % n is -1, giving 0
                // as well; the shift gh is that password character's alphabet position minus 1.
                byte gh = (byte)(alphabet.indexOf(pass.charAt((index - 1) % pass.length()
                        + 1), 0) - 1);
                // Worked example: 'C' (position 2) with password "C" gives gh = 1 and ((2 - 1) +
                // 1) % alphabet.length() + 1 = 3, which is 'D'.
                result = result
                        + alphabet.charAt((((alphabet.indexOf(incode.charAt(i), 0) - 1) + gh)
                                % alphabet.length()) + 1);

            }

            index++;

        }

        return result;
    }

    /**
     * Reverses Code with the same password, stepping the password exactly as Code does, spaces
     * included, so both sides stay aligned.
     */
    public static String Decode(String outcode, String pass) {

        String result = "";

        int index = 0;

        for (int i = 0; i < outcode.length(); i++) {

            if (outcode.charAt(i) == 32) {
                result = result + " ";

            } else {
                if (index >= pass.length()) {
                    index = 0;
                }
                byte gh = (byte)(alphabet.indexOf(pass.charAt((index - 1) % pass.length()
                        + 1)) - 1);

                // Example: 'D' (position 3) with password "C" gives gh = 1 and (3 - 1) - 1 = 1,
                // and charAt(1 + 1) is 'C', undoing the Code example.
                int Chindex = (alphabet.indexOf(outcode.charAt(i), 0) - 1) - gh;

                // Adds whole alphabet lengths until the position is non-negative, since
                // subtracting the shift can go below zero and Java's % would keep the negative
                // sign.
                while (Chindex < 0) {

                    Chindex = Chindex + alphabet.length();
                }

                result = result + alphabet.charAt(Chindex + 1);

            }

            index++;

        }

        return result;
    }

}
