/*
 * Shows the PC's video on the phone while TrinusService runs the control connection. onCreate
 * registers receivers for the service's ServiceCallback and CommandCallback broadcasts, then
 * starts and binds the service; once bound, the service starts connecting if it is idle. A
 * CONNECTED broadcast that carries the PC's settings makes startVideo parse them and listen for a
 * video connection, whose port goes back to the PC through the service. When that connection
 * arrives, onConnected sets up the renderer, starts a FrameStreamer that hands decoded frames to
 * onFrame, and starts the service's sensors. A NOT_CONNECTED broadcast closes the video and shows
 * the frame rate, and onDestroy undoes all of this.
 */
package com.landato.trinus.trinusaio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.landato.trinus.trinusaio.a.ConnectionListener;
import com.landato.trinus.trinusaio.a.TcpConnection;
import com.landato.trinus.trinusaio.display.FrameStreamer;
import com.landato.trinus.trinusaio.display.StereoRenderer;
import com.landato.trinus.trinusaio.service.TrinusService;
import com.landato.trinus.trinusaio.service.TrinusService.ConnectionState;

/** Shows the PC's frames, one half per eye; listens on the video connection. */
public class TrinusActivity extends Activity implements ConnectionListener {

    /** The PC's stream settings, from its "key:value,..." text, and the phone's screen. */
    public static class StreamConfig {
        /**
         * Set only after every pair is read, so it stays false if a number fails to parse and read
         * throws.
         */
        public boolean ready = false;
        public boolean monoscopic = false;
        public float horizontalPadding = 0, verticalPadding = 0;
        /**
         * Not part of the PC's text; startVideo fills these from the display metrics after read.
         */
        public int screenWidth, screenHeight;

        /**
         * Splits on commas, then each pair at its first colon, so a value may itself hold colons.
         * Pairs without a colon and unknown keys are skipped, and absent keys keep their defaults:
         * "monoscopic:true,horizontalPadding:0.25" leaves verticalPadding at 0.
         * Boolean.parseBoolean gives false for anything but "true" in any letter case.
         */
        void read(String text) {
            for (String pair : text.split(",")) {
                String[] kv = pair.split(":", 2);
                if (kv.length < 2)
                    continue;
                String value = kv[1].trim();
                switch (kv[0].trim()) {
                    case "monoscopic": monoscopic = Boolean.parseBoolean(value); break;
                    case "horizontalPadding": horizontalPadding = Float.parseFloat(value); break;
                    case "verticalPadding": verticalPadding = Float.parseFloat(value); break;
                }
            }
            ready = true;
        }
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so onError and
     * commandReceiver check it before use.
     */
    TrinusService service;
    /**
     * Replaced by a fresh StreamConfig for every PC session in startVideo.
     */
    StreamConfig config;
    /**
     * The listening video socket for the current session; closeVideo nulls it, and onConnected
     * ignores any connection that is not this one.
     */
    TcpConnection videoConnection;
    FrameStreamer streamer;
    /**
     * Created once and reused: each accepted video connection initialises it again with that
     * session's config.
     */
    final StereoRenderer renderer = new StereoRenderer();
    TextView status;
    ImageView leftView, rightView;

    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Starting only from NOT_CONNECTED keeps a rebind from restarting a connection the
            // service is already waiting on or holding.
            service = ((TrinusService.LocalBinder) binder).getService();
            if (service.getState() == ConnectionState.NOT_CONNECTED)
                service.startConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of address, error and message, the last one present wins, so a message overrides an
            // error and an error overrides an address.
            String text = null;
            for (String key : new String[] { "address", "error", "message" })
                if (intent.hasExtra(key))
                    text = intent.getStringExtra(key);
            // -1 when the broadcast carries no status, which matches no state and only updates the
            // text.
            int state = intent.getIntExtra("status", -1);
            // A CONNECTED broadcast without config text only updates the status.
            if (state == ConnectionState.CONNECTED.ordinal() && intent.getStringExtra("config") != null) {
                startVideo(intent.getStringExtra("config"));
            } else if (state == ConnectionState.NOT_CONNECTED.ordinal()) {
                // Read before closeVideo nulls the streamer; 0 when no stream was started.
                int frameRate = streamer != null ? streamer.getFrameRate() : 0;
                closeVideo();
                // The error "Connection failed: Video processing fail" with 30 fps gives
                // "Connection failed: Video processing fail - 30 fps"; with no text it is just "30
                // fps".
                text = (text != null ? text + " - " : "") + frameRate + " fps";
            }
            if (text != null)
                status.setText(text);
        }
    };

    /**
     * Only a disconnect command while the service is bound and not yet NOT_CONNECTED calls
     * disconnect, so the command that follows the service's own disconnect does not start a second
     * one.
     */
    final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service also sends DISCONNECT_COMMAND when a read fails, as it does after its own disconnect.
            if (intent.getIntExtra("cmd", -1) == TcpConnection.DISCONNECT_COMMAND[0] && service != null
                    && service.getState() != ConnectionState.NOT_CONNECTED)
                service.disconnect();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trinus);
        status = findViewById(R.id.status);
        leftView = findViewById(R.id.left);
        rightView = findViewById(R.id.right);

        // Receivers are registered before the service is bound, so the broadcasts that follow
        // startConnection already have a listener.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(serviceReceiver, new IntentFilter("ServiceCallback"));
        broadcasts.registerReceiver(commandReceiver, new IntentFilter("CommandCallback"));

        Intent intent = new Intent(this, TrinusService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** The PC is connected: read its settings, open the video port and tell the PC of it. */
    void startVideo(String settings) {
        config = new StreamConfig();
        config.read(settings);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        config.screenWidth = metrics.widthPixels;
        config.screenHeight = metrics.heightPixels;

        // A new listener per session; the activity is its ConnectionListener, so onConnected,
        // onError and onMessage receive its events.
        videoConnection = new TcpConnection();
        final TcpConnection.Endpoint ep = videoConnection.listen(this, "VIDEO_CONN", IpAddressResolver.getLocalIpAddress(this));
        // With no endpoint the PC is never told a port. The port's decimal text goes to sendConfig
        // on its own thread, off the UI thread this receiver runs on.
        if (ep != null)
            new Thread(() -> service.sendConfig(String.valueOf(ep.port))).start();
    }

    void closeVideo() {
        // Streamer first, then the socket it reads; nulling both makes a second call do nothing
        // and lets onConnected reject a connection from a closed listener.
        if (streamer != null)
            streamer.close();
        streamer = null;
        if (videoConnection != null)
            videoConnection.close();
        videoConnection = null;
    }

    @Override
    public void onConnected(final TcpConnection connection) {
        // The check and setup run on the UI thread, where the receivers also replace and null
        // videoConnection and streamer, so the identity test sees a settled value.
        runOnUiThread(() -> {
            // A connection from a listener that closeVideo has dropped, or that a later startVideo
            // has replaced, is ignored.
            if (connection != videoConnection)
                return;
            renderer.init(leftView, rightView, config);
            streamer = new FrameStreamer();
            streamer.start(connection, this);
            // Head tracking starts only once a video connection has been accepted.
            service.startSensors();
        });
    }

    @Override
    public void onError(Exception ex, String msg) {
        // A video stream ends with an error too when a disconnect has already closed the PC's side.
        if (service != null && service.getState() != ConnectionState.NOT_CONNECTED)
            service.onError(ex, msg);
    }

    /**
     * Messages on the video connection are ignored; frames arrive through onFrame.
     */
    @Override
    public void onMessage(int msgType, byte[] payload) {
    }

    /** Called by FrameStreamer's decode thread for each frame. */
    public void onFrame(final Bitmap bmp) {
        // Views may only be touched on the UI thread, so each frame is posted there and shown in
        // the order posted.
        runOnUiThread(() -> renderer.display(bmp));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Receivers go first, so broadcasts sent while the video and service shut down no longer
        // reach this finishing activity's views.
        broadcasts.unregisterReceiver(serviceReceiver);
        broadcasts.unregisterReceiver(commandReceiver);
        closeVideo();
        // shutdown runs before unbindService while the reference is still held; afterwards the
        // service reports NOT_CONNECTED.
        if (service != null)
            service.shutdown();
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
