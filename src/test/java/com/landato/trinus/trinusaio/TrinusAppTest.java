/*
 * Acts as the PC over loopback sockets against the app that PhoneHost launches. Each test reads
 * the service port from the status text, sends its settings on the control socket and, for video,
 * opens the port the phone replies with; then it exchanges frames, head-tracking packets or
 * commands and checks the activity, the service and the bytes that come back. Because broadcasts
 * and UI posts run only when the main looper is idled, every wait goes through waitFor, which
 * idles between polls. Each test gets WiFi and sensors first and ends with the activity destroyed
 * and the sockets closed.
 */
package com.landato.trinus.trinusaio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.landato.trinus.trinusaio.service.TrinusService.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** What the app does, end to end: started as the phone host starts it, with a plain socket as the PC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrinusAppTest {
    /**
     * Lets wait conditions throw, as reads of the PC's socket can.
     */
    interface Check { boolean done() throws Exception; }

    Sensor[] sensors;
    ActivityController<TrinusActivity> controller;
    TrinusActivity activity;
    Socket pc, video;
    DataInputStream in;
    DataOutputStream out;
    /**
     * Sensor timestamps, raised 10 ms per reading and kept across turn calls so they only grow
     * within a test.
     */
    long nanos = 1;

    @Before
    public void givePhone() throws Exception {
        PhoneHost.giveWifi("127.0.0.1");
        sensors = PhoneHost.giveSensors();
    }

    @After
    public void leave() throws Exception {
        // leavingShutsConnectionDown destroys the activity itself, so it is not destroyed twice.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
        for (Socket s : new Socket[] { pc, video })
            if (s != null)
                s.close();
    }

    void launch() {
        controller = PhoneHost.launch();
        activity = controller.get();
    }

    void waitFor(Check check) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the main looper each round; running out fails
        // the test with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !check.done(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            PhoneHost.idle();
        }
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    int servicePort() {
        return Integer.parseInt(status().substring("127.0.0.1:".length()));
    }

    /** Connects as the PC, sends its settings and returns the phone's. */
    String connectPc(String settings) throws Exception {
        pc = new Socket("127.0.0.1", servicePort());
        pc.setSoTimeout(10000);
        in = new DataInputStream(pc.getInputStream());
        out = new DataOutputStream(pc.getOutputStream());
        // No delay, so the writes below leave as separate segments rather than being merged.
        pc.setTcpNoDelay(true);
        byte[] text = settings.getBytes(StandardCharsets.UTF_8);
        // The length arrives in two segments.
        out.writeShort(0);
        out.flush();
        Thread.sleep(100);
        // With the 0 before it, this completes a 4-byte big-endian length; the usual 54-byte
        // settings text sends 0x0000 then 0x0036.
        out.writeShort(text.length);
        out.write(text);
        out.flush();
        waitFor(() -> in.available() > 0);
        // The reply's 4-byte length is little-endian, so readInt's big-endian value is
        // byte-reversed; that many UTF-8 bytes follow.
        return new String(in.readNBytes(Integer.reverseBytes(in.readInt())), StandardCharsets.UTF_8);
    }

    void connectVideo(String settings) throws Exception {
        String phone = connectPc(settings);
        // The regex replaces the whole reply with its digits: "videoPort:40001,model:..." gives
        // 40001.
        video = new Socket("127.0.0.1", Integer.parseInt(phone.replaceAll("videoPort:(\\d+),.*", "$1")));
        video.setSoTimeout(10000);
        // streamer is set in onConnected on the UI thread, so this waits until the phone has
        // accepted the video socket.
        waitFor(() -> activity.streamer != null);
    }

    /** Feeds steps readings turning at rate rad/s, 10 ms apart, and returns the last packet's floats. */
    float[] turn(float rate, int steps) throws Exception {
        // The expected angles follow the 10 ms timestamps, not the 5 ms real pauses: 50 steps at 1
        // rad/s are 0.5 rad.
        for (int i = 0; i < steps; i++, Thread.sleep(5))
            PhoneHost.feedSensors(sensors, rate, nanos += 10000000);
        Thread.sleep(100);
        // Each head-tracking packet is 30 bytes: 'g', 0 and seven little-endian floats; every
        // queued packet is read and its header checked, and only the last one is kept.
        assertTrue(in.available() >= 30);
        ByteBuffer packet = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
        while (in.available() > 0) {
            in.readFully(packet.array());
            assertEquals('g', packet.get(0));
            assertEquals(0, packet.get(1));
        }
        float[] floats = new float[7];
        for (int i = 0; i < 7; i++)
            floats[i] = packet.getFloat(2 + 4 * i);
        return floats;
    }

    void sendCommand(byte... command) throws Exception {
        // The first byte counts the command byte plus its payload: 1, 'a' is a bare command, and
        // 5, 'x', 1, 2, 3, 4 carries four bytes.
        out.write(command);
        out.flush();
    }

    @Test
    public void startPostsNotificationAndStartsConnection() {
        launch();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is ongoing and reopens TrinusActivity, and it exists before any PC
        // connects.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.ic_launcher, notification.icon);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(TrinusActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Right after launch the service waits for a PC.
        assertEquals(ConnectionState.CONNECTION_WAIT, activity.service.getState());
    }

    @Test
    public void announcesAddressAndPort() throws Exception {
        // The group is joined before launch so the first announcement is not missed.
        try (MulticastSocket multicast = new MulticastSocket(11007)) {
            multicast.setSoTimeout(5000);
            multicast.joinGroup(InetAddress.getByName("224.0.0.6"));
            launch();
            int port = servicePort();
            // Nine bytes: '+', 'N', 0, the four address bytes and the port big-endian; port 5555
            // ends with 21 and (byte) 179.
            byte[] expected = { '+', 'N', 0, 127, 0, 0, 1, (byte) (port >> 8), (byte) port };
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            multicast.receive(packet);
            assertEquals(9, packet.getLength());
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), 9));
            // The same bytes are served whole on TCP port 11008; readAllBytes reads until the
            // phone closes.
            try (Socket answer = new Socket("127.0.0.1", 11008)) {
                assertArrayEquals(expected, answer.getInputStream().readAllBytes());
            }
        }
    }

    @Test
    public void withoutWifiStatusIsError() throws Exception {
        PhoneHost.giveWifi("0.0.0.0");
        launch();
        assertEquals("Failed conn (wifi)", status());
    }

    @Test
    public void connectExchangesSettings() throws Exception {
        launch();
        // Each setting differs from its default, so the assertions prove all three were parsed.
        String phone = connectPc("monoscopic:true,horizontalPadding:0.25,verticalPadding:0.5");
        assertTrue(phone, phone.matches("videoPort:\\d+,model:.+,manufacturer:.+"));
        assertEquals(ConnectionState.CONNECTED, activity.service.getState());
        TrinusActivity.StreamConfig config = activity.config;
        assertTrue(config.ready && config.monoscopic);
        assertEquals(0.25f, config.horizontalPadding, 0);
        assertEquals(0.5f, config.verticalPadding, 0);
        // Screen size comes from the display, not from the PC's text.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, config.screenWidth);
    }

    @Test
    public void videoFrameIsShown() throws Exception {
        launch();
        // Zero padding in stereo gives the left view the whole frame, so its width is the frame's
        // 64.
        connectVideo("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        DataInputStream request = new DataInputStream(video.getInputStream());
        DataOutputStream answer = new DataOutputStream(video.getOutputStream());
        // The phone asks for a frame with byte 1; the answer is a 4-byte big-endian length and
        // then the JPEG.
        assertEquals(1, request.read());
        answer.writeInt(jpeg.size());
        jpeg.writeTo(answer);
        answer.flush();
        ImageView left = activity.findViewById(R.id.left);
        waitFor(() -> left.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) left.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        // JPEG is lossy, so red is checked against a threshold rather than exactly.
        assertTrue(Color.red(shown.getPixel(10, 10)) > 200);
        // A second request shows the phone asks again after each frame.
        assertEquals(1, request.read());
        // The PC closes the stream: the phone stops asking and ends the connection.
        video.close();
        waitFor(() -> activity.service.getState() == ConnectionState.NOT_CONNECTED);
        // The status broadcast follows the state change, from the stream's thread.
        waitFor(() -> status().endsWith(" fps"));
        // serviceReceiver joins the stream's failure text to the frame rate.
        assertTrue(status(), status().matches("Connection failed: Video processing fail - \\d+ fps"));
    }

    @Test
    public void headTrackingPacketsFollowTheTurn() throws Exception {
        launch();
        connectVideo("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        // Lying still: yaw is 0 and the second float is 90.
        float[] still = turn(0, 5);
        assertEquals(0, still[0], 0.01);
        assertEquals(90, still[1], 0.1);
        // 50 steps of 10 ms at 1 rad/s are 0.5 rad, 28.6 degrees; only the size is checked, not
        // the sign.
        float[] turned = turn(1, 50);
        assertEquals(28.6, Math.abs(turned[0]), 3);
        double norm = 0;
        // Floats 3 to 6 must have a squared sum of 1 within 0.01, a unit vector.
        for (int i = 3; i < 7; i++)
            norm += turned[i] * turned[i];
        assertEquals(1, norm, 0.01);
    }

    @Test
    public void missingSensorsGiveWarning() throws Exception {
        // Robolectric registers listeners even for absent sensors; a phone without them refuses.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .setForceListenersToFail(true);
        launch();
        connectVideo("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        waitFor(() -> status().contains("Missing orientation hardware"));
    }

    @Test
    public void recenterStartsYawAgain() throws Exception {
        launch();
        connectVideo("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        turn(0, 5);
        assertTrue(Math.abs(turn(1, 50)[0]) > 20);
        // Length 1, command 'a'; the 600 ms pause lets it take effect before the next readings.
        sendCommand((byte) 1, (byte) 'a');
        Thread.sleep(600);
        // Yaw is back near 0 although the phone was never turned back.
        assertEquals(0, turn(0, 5)[0], 0.5);
    }

    @Test
    public void commandsReachActivityAndBDisconnects() throws Exception {
        launch();
        connectPc("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("CommandCallback"));
        // The payload arrives in two segments, the second after the reader's 250 ms pause.
        sendCommand((byte) 5, (byte) 'x', (byte) 1, (byte) 2);
        // 400 ms outlasts the reader's 250 ms pause, so the second write is a separate segment.
        Thread.sleep(400);
        sendCommand((byte) 3, (byte) 4);
        waitFor(() -> received[0] != null);
        assertEquals('x', received[0].getIntExtra("cmd", 0));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, received[0].getByteArrayExtra("buffer"));
        // A command that is not a disconnect leaves the session up.
        assertEquals(ConnectionState.CONNECTED, activity.service.getState());
        // A payload shorter than an int.
        sendCommand((byte) 3, (byte) 'y', (byte) 7, (byte) 8);
        waitFor(() -> received[0].getIntExtra("cmd", 0) == 'y');
        assertArrayEquals(new byte[] { 7, 8 }, received[0].getByteArrayExtra("buffer"));
        assertEquals(ConnectionState.CONNECTED, activity.service.getState());

        // A bare 'b' ends the session, and the phone's last byte on the control socket is 'f'.
        sendCommand((byte) 1, (byte) 'b');
        waitFor(() -> activity.service.getState() == ConnectionState.NOT_CONNECTED);
        assertEquals('f', in.read());
    }

    @Test
    public void disconnectSaysByeAndClosesVideo() throws Exception {
        launch();
        connectVideo("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        // Called from the test thread; idle then delivers the NOT_CONNECTED broadcast to the
        // activity.
        activity.service.disconnect();
        PhoneHost.idle();
        // There is no error or message text, so the status is the frame rate alone.
        assertTrue(status(), status().matches("\\d+ fps"));
        assertNull(activity.streamer);
        assertNull(activity.videoConnection);
        assertEquals('f', in.read());
        // 'f' then end of stream: the control socket is closed after the goodbye.
        assertEquals(-1, in.read());
        byte[] videoEnd = video.getInputStream().readAllBytes();
        // The video socket's last byte is 'f' too.
        assertEquals('f', videoEnd[videoEnd.length - 1]);
    }

    @Test
    public void connectionErrorEndsWithErrorStatus() throws Exception {
        launch();
        connectVideo("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        // A linger time of 0 makes close send a reset instead of a normal close, so the phone's
        // read fails rather than seeing end of stream; the status is the same as for a normal
        // close.
        video.setSoLinger(true, 0);
        video.close();
        waitFor(() -> activity.service.getState() == ConnectionState.NOT_CONNECTED);
        // The status broadcast follows the state change, from the stream's thread.
        waitFor(() -> status().endsWith(" fps"));
        assertTrue(status(), status().startsWith("Connection failed: Video processing fail"));
        assertNull(activity.streamer);
        assertEquals('f', in.read());
    }

    @Test
    public void leavingShutsConnectionDown() throws Exception {
        launch();
        connectPc("monoscopic:false,horizontalPadding:0,verticalPadding:0");
        // onDestroy shuts the service down, which ends the session and sends 'f'.
        controller.pause().stop().destroy();
        assertEquals(ConnectionState.NOT_CONNECTED, activity.service.getState());
        assertEquals('f', in.read());
    }
}
