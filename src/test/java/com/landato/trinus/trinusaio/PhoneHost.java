/*
 * Runs the app for a real PC session instead of a single check: it gives the emulated phone WiFi
 * and sensors, launches TrinusActivity with TrinusService bound, then loops until the PC has
 * connected and left or the time limit ends. Each round idles the main looper so broadcasts and UI
 * posts run, feeds a sensor reading, prints any status change and, once, saves a screenshot after
 * the first frame reaches the left view. Its static helpers also set up TrinusAppTest and
 * DeviceSensorStreamTest.
 */
package com.landato.trinus.trinusaio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landato.trinus.trinusaio.service.TrinusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.net.InetAddress;

/**
 * The phone the app runs on, emulated by Robolectric: a WiFi address (system property phone.ip,
 * 127.0.0.1 by default), an accelerometer, a magnetometer and a gyroscope that turns slowly.
 * Run with `mvn test -Dtest=PhoneHost`; the README's start command runs it beside the PC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class PhoneHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void giveWifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Accelerometer, magnetometer and gyroscope, in that order. */
    public static Sensor[] giveSensors() {
        // The shadow manager then lists these sensors, so the app's lookups by type find them.
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor[] sensors = {
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
                ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
                ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE) };
        for (Sensor sensor : sensors)
            shadowOf(manager).addSensor(sensor);
        // This order is the one feedSensors indexes into.
        return sensors;
    }

    /** One reading of a phone lying flat, facing north, turning about its z axis at turnRate rad/s. */
    public static void feedSensors(Sensor[] sensors, float turnRate, long nanos) {
        feedSensors(sensors, new float[] { 0, 22, -40 }, turnRate, nanos);
    }

    /** The same with the magnetic field given in the phone's axes. */
    public static void feedSensors(Sensor[] sensors, float[] magnetic, float turnRate, long nanos) {
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Gravity of 9.81 on z alone keeps the phone flat; the gyroscope turns only about z.
        float[][] values = { { 0, 0, 9.81f }, magnetic, { 0, 0, turnRate } };
        // Magnetometer, then accelerometer, then gyroscope, all stamped with the same nanos, so
        // each call is one instant.
        for (int i : new int[] { 1, 0, 2 })
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors[i]).setValues(values[i]).setTimestamp(nanos).build());
    }

    /** Creates TrinusService, hands its binder to bindService, and launches the activity. */
    static ActivityController<TrinusActivity> launch() {
        // setupService creates the service and runs its onCreate; the shadow then hands this
        // service's binder to any bindService for it, so the activity and the caller share one
        // instance.
        TrinusService service = Robolectric.setupService(TrinusService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TrinusService.class), service.onBind(null));
        // setup takes the activity through create, start and resume, which starts and binds the
        // service; idle then runs the main-looper work this queued.
        ActivityController<TrinusActivity> controller = Robolectric.buildActivity(TrinusActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs every task waiting on the main looper, including runOnUiThread posts and local
        // broadcasts sent from other threads; none of these take effect until it is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        giveWifi(System.getProperty("phone.ip", "127.0.0.1"));
        Sensor[] sensors = giveSensors();
        ActivityController<TrinusActivity> controller = launch();
        TrinusActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.status);
        ImageView left = activity.findViewById(R.id.left);
        // The limit is phone.seconds, 120 by default, in nanoseconds: 120 gives 120000000000.
        long start = System.nanoTime(), limit = Long.getLong("phone.seconds", 120) * 1000000000L;
        String shown = "";
        boolean saved = false, connected = false;
        while (System.nanoTime() - start < limit) {
            idle();
            // One reading per round, stamped with the real clock, turning at 0.5 rad/s.
            feedSensors(sensors, 0.5f, System.nanoTime());
            if (!status.getText().toString().equals(shown))
                System.out.println("phone status: " + (shown = status.getText().toString()));
            // connected stays true once seen, so the loop ends on the first NOT_CONNECTED after a
            // session, not on any state before one starts.
            connected |= activity.service.getState() == TrinusService.ConnectionState.CONNECTED;
            if (connected && activity.service.getState() == TrinusService.ConnectionState.NOT_CONNECTED)
                break;
            if (!saved && left.getDrawable() != null) {
                // The pause and second idle let later frames and posted work land before the whole
                // window is drawn into the bitmap.
                Thread.sleep(300);
                idle();
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/phone-screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("phone screen saved to target/phone-screen.png");
                saved = true;
            }
            // Paces the rounds at about 10 ms plus the round's own work.
            Thread.sleep(10);
        }
        idle();
        System.out.println("phone status: " + status.getText());
        // Runs onDestroy, which shuts the service and its connection down.
        controller.pause().stop().destroy();
    }
}
