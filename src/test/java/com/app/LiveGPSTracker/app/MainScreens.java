package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.StubServer;
import stubserver.TestAccounts;

/** The main screen as a returning user opens it (first run, policy and permissions behind him). */
public class MainScreens {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The view models of a test get its Application: the factory lifecycle keeps for the process
     * would still hold the one of an earlier test (one process runs every test here).
     */
    public static void freshViewModels() {
        forget(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
    }

    /** Empties a static field that a library keeps for the process. */
    private static void forget(Class<?> type, String field) {
        try {
            java.lang.reflect.Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A phone as a new user has it: the view models get this test's Application, the server runs, work runs on its own thread. */
    public static void newUser() throws Exception {
        newUser(true);
    }

    /**
     * The same, with the test's WorkManager, or else with the one that the app sets up itself on its
     * first use (one process runs every test here: the one of an earlier test is dropped first).
     */
    public static void newUser(boolean testWork) throws Exception {
        freshViewModels();
        StubServer.start();
        if (testWork) {
            WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                    new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
            return;
        }
        app().getApplicationInfo().processName = app().getPackageName(); // as a phone has it, for WorkManager's process check
        WorkManagerImpl.setDelegate(null);
        forget(WorkManagerImpl.class, "sDefaultInstance");
    }

    /** Storage, location and camera allowed, policy accepted, first-run screen seen; the server runs. */
    public static void returningUser() throws Exception {
        returningUser(true);
    }

    /** The same, with the test's WorkManager or the app's own (newUser). */
    public static void returningUser(boolean testWork) throws Exception {
        newUser(testWork);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("first_dlg_run", false).putBoolean("privacy_policy", true).commit();
    }

    private static int accounts = 0;

    /** A new account on the server (its own, as the server keeps every test's data), logged in. */
    public static String signIn() throws Exception {
        StubServer.start();
        String login = "walker" + ++accounts;
        TestAccounts.add(login, "secret");
        logIn(login);
        return login;
    }

    public static void logIn(String login) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_lgt_login", login).putString("pref_lgt_passwd", "secret").commit();
    }

    public static TravelManager travels() {
        return App_Application.getInstance().getTravelManager();
    }

    private static int trips = 0;

    /** A new current trip of this phone, newer than the ones before. */
    public static TravelManager.Travel addTrip(String name) {
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName(name);
        travel.setCreated(System.currentTimeMillis() / 1000 + 60 * ++trips);
        travels().addLocalTravel(travel);
        return travels().getCurrentTravel();
    }

    /** A new current trip, sent to the server of the signed-in account. */
    public static TravelManager.Travel addServerTrip(String name) {
        TravelManager.Travel travel = new TravelManager.Travel();
        travel.setTravelName(name);
        return addServerTrip(travel);
    }

    /** A new current trip with these parameters, sent to the server of the signed-in account, which takes it. */
    public static TravelManager.Travel addServerTrip(TravelManager.Travel travel) {
        travel.setCreated(System.currentTimeMillis() / 1000 + 60 * ++trips);
        AtomicReference<Integer> sent = new AtomicReference<>();
        travels().addOnAddTravelListener((code, values) -> sent.set(code));
        travels().addTravel(travel);
        assertEquals(0, (int) await(sent::get));
        return travels().getCurrentTravel();
    }

    /** A text point of the trip on the server (day 1). */
    public static void addServerPoint(TravelManager.Travel travel, String name) {
        long time = System.currentTimeMillis() / 1000;
        TravelManager.TravelPoint p = new TravelManager.TravelPoint();
        p.setPointType(2);
        p.setChildCode(1);
        p.setLatitude(55.75);
        p.setLongitude(37.6);
        p.setUnixtime(time);
        p.setmDate(TravelManager.getDateFieldFormat(time * 1000));
        p.setmTime(TravelManager.getTimeFieldFormat(time * 1000));
        p.setNamePoint(name);
        travels().updatePoint(travel, p, "setpoint", null);
    }

    /** Switches the phone's network off or on. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(on ? mobile : null);
    }

    /** The first view of a type under root (e.g. the check box a dialog adds). */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static ActivityController<LiveGPSTracker> open() {
        ActivityController<LiveGPSTracker> controller = Robolectric.buildActivity(LiveGPSTracker.class).setup();
        layout(controller.get());
        return controller;
    }

    /** Lays the window out (480x800), so lists make their rows. */
    public static void layout(android.app.Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames for a second, so animations (the drawer's slide) run to their end. */
    public static void settle(android.app.Activity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            layout(activity);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Runs the main looper until the background work of the app has answered. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs the main looper until the background work has given its result (not null), and returns it. */
    public static <T> T await(Supplier<T> result) {
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Makes the recording service count as running (or not) for ServiceManagerImpl. */
    public static void trackerRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName("com.app.LiveGPSTracker", GPSService.class.getName());
            services.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }
}
