/*
 * Runs the connection lifecycle for a bound client. startConnection opens a listening
 * TcpConnection and announces its address through discovery. onConnected reads the peer's config
 * and starts a command-reading thread, and disconnectWithStatus tears everything down. Clients
 * hear about progress through local broadcasts. "ServiceCallback" carries the ConnectionState
 * ordinal plus key/value extras, and "CommandCallback" forwards every received command except
 * recenter, which resets the sensor stream. state is volatile because the calling threads, the
 * connection callbacks and CommandReader all read and write it.
 */
package com.landato.trinus.trinusaio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.landato.trinus.trinusaio.IpAddressResolver;
import com.landato.trinus.trinusaio.R;
import com.landato.trinus.trinusaio.TrinusActivity;
import com.landato.trinus.trinusaio.a.ConnectionListener;
import com.landato.trinus.trinusaio.a.Discovery;
import com.landato.trinus.trinusaio.a.TcpConnection;
import com.landato.trinus.trinusaio.b.DeviceSensorStream;
import com.landato.trinus.trinusaio.b.SensorStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Service holding the discovery, the stream connection and the sensor stream;
 *  the last created instance is kept in a static field */
public class TrinusService extends Service implements
		ConnectionListener {

	/**
	 * onDestroy clears this only while it still refers to the same instance, so a newer service is
	 * not unset by an older one.
	 */
	static TrinusService instance = null;
	
    	/**
    	 * broadcastStatus sends the ordinal, so receivers decode by position; reordering these
    	 * constants changes the values they see.
    	 */
    	public enum ConnectionState {
		CONNECTION_WAIT, CONNECTED, NOT_CONNECTED
	}

	class CommandReader implements Runnable {

		@Override
		public void run() {
			// The loop ends when state leaves CONNECTED, for example after disconnectWithStatus
			// sets NOT_CONNECTED.
			while (getState() == ConnectionState.CONNECTED) {
				try {
					if (!streamConnection.readCommand())
						Thread.sleep(250); /*
											 * no command read...
											 * add slack to avoid spinning
											 */
				} catch (Exception e) { // unable to read a command, disconnect
					Log.w("trinusaio",
							"Error reading cmd, disconnecting", e);
					// The failure is routed through onMessage, which broadcasts it to clients as a
					// CommandCallback with a null buffer; the loop keeps going until state
					// changes.
					onMessage(TcpConnection.DISCONNECT_COMMAND[0], null); // treat as
																	// disconnect
																	// command
				}
			}
		}
	}

	/** Binder given to clients to reach this service. */
	public class LocalBinder extends Binder {
		public TrinusService getService() {
			// return this instance so clients can call public methods
			return TrinusService.this;
		}
	}

	// Binder given to clients
	IBinder binder = new LocalBinder();

	/**
	 * Created once with the service and reused for every connection attempt.
	 */
	Discovery discovery = new Discovery();
	TcpConnection streamConnection = new TcpConnection();
	SensorStream sensorHandler = new DeviceSensorStream();
	
	/**
	 * Written from callback and client threads and read by CommandReader, hence volatile.
	 */
	volatile ConnectionState state = ConnectionState.NOT_CONNECTED;

	// ---- UTILITY FUNCTIONS

	/** sends config data */
	private void sendConfigTo(TcpConnection conn, String streamPort) {
		try {
			// Comma-separated key:value pairs, such as
			// "videoPort:<port>,model:<model>,manufacturer:<maker>".
			String configString = "videoPort:" + streamPort +
					",model:" + Build.MODEL +
					",manufacturer:" + Build.MANUFACTURER;
			
			byte[] buff = configString.getBytes("UTF-8");
			
			// send length
			byte[] bufferLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(buff.length).array();
			conn.send(bufferLength, false);
			// send block
			conn.send(buff, true);
		} catch (Exception e) {
			Log.w("trinusaio", "Unable to send config", e);
		}
	}
	
	/**
	 * Reads a length-prefixed UTF-8 string; any exception yields null, which onConnected treats as
	 * a failed connection.
	 */
	private String readConfig(TcpConnection conn) {
		String res = null;
		try {
			// obtain size
			int len = conn.readInt();
			//get data
			byte[] buff = conn.readBytes(len);
			// the pooled buffer may be longer than len
			res = new String(buff, 0, len, "UTF-8");
		} catch (Exception e) {
		}
		
		return res;
	}

	private void broadcastCommand(int msg, byte[] buffer) {
		// The action name and the "cmd" and "buffer" extras are the contract with the receiving
		// clients.
		Intent intent = new Intent("CommandCallback");
		intent.putExtra("cmd", msg);
		intent.putExtra("buffer", buffer);
		// send status update
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastStatus(String[][] params) {
		
		Log.d("trinusaio", "--------------------------------------- BROADCAST SERVICE " + state + " " + this);
		
		Intent intent = new Intent("ServiceCallback");
		// send
		intent.putExtra("status", state.ordinal());
		// Each row is a {key, value} pair added as a string extra; with null params only the
		// status is sent.
		if (params != null)
			for (int k = 0; k < params.length; ++k)
				intent.putExtra(params[k][0], params[k][1]);

		// send status update
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// ---- EXTERNAL FUNCTIONS

	public void startConnection() {
		Log.d("trinusaio", "CONNECTION START");
		String[][] params = null;

		// Every path below ends in exactly one broadcast, carrying either an "address" or an
		// "error" extra.
		state = ConnectionState.CONNECTION_WAIT;

		String wiFi = IpAddressResolver.getLocalIpAddress(this);
		if (wiFi != null) {
			// ---- start server for commands and config data
			TcpConnection.Endpoint ep = streamConnection.listen(this, "SERVICE_CONN", wiFi);

			// ---- discovery: broadcast server location so device can
			// connect if not in reverse connection mode
			try {
				// Announces the listener's host and port; if this throws IOException, an error is
				// broadcast instead of the address.
				discovery.start("224.0.0.6", (short) 11007, ep.host, (short) 11008, ep.host, (short) ep.port);

				params = new String[1][];
				params[0] = new String[] { "address", ep.host + ":" + ep.port };
			} catch (IOException e) {
				params = new String[1][];
				params[0] = new String[] { "error", "Failed init " + e.getMessage() };
			}
		} else {
			params = new String[1][];
			params[0] = new String[] { "error", "Failed conn (wifi)" };
		}

		broadcastStatus(params);
	}

	@Override
	public void onMessage(int cmd, byte[] buffer) {
		Log.d("trinusaio", "COMMAND RECEIVED " +
				cmd + " " +	(buffer!=null? buffer.length + " " + (buffer.length >= 4 ? ByteBuffer.wrap(buffer).getInt() : "") : "null") ); 
		
		// Recenter is handled here and never reaches clients.
		if (cmd == TcpConnection.RECENTER_COMMAND[0]) {
			sensorHandler.reset();
		} else {
				broadcastCommand(cmd, buffer);
		}
	}

	@Override
	public void onConnected(TcpConnection conn) {
		try {
			// Discovery is no longer needed once a peer has connected; a failure to stop it is
			// only logged.
			discovery.stop();
		} catch (IOException e) {
			Log.e("trinusaio", "Could not stop discovery", e);
		}
		
		// config
		String config = readConfig(conn);
		Log.d("trinusaio", "Config: " + config);
		if (config == null) {
			onError(null, "Unable to read config");
			return;
		}

		// Must be set before the reader starts, since its loop exits at once unless state is
		// CONNECTED.
		state = ConnectionState.CONNECTED;
		// start commands reading thread (it reads only while CONNECTED)
		new Thread(new CommandReader()).start();

		// notify client application
		broadcastStatus(new String[][] { 
				{ "config", config }
			}
		);
	}

	@Override
	public void onError(Exception e, String error) {
		// Falls back to the exception message when no text is given.
		if (error == null && e != null)
			error = e.getMessage();
		
		Log.e("trinusaio", error, e);

		// just teardown all connections and set error status
		disconnectWithStatus(new String[][] { { "error", "Connection failed: " + error } });
	}

	public void sendConfig(String streamPort) {
		sendConfigTo(streamConnection, streamPort);
	}

	public void disconnectWithStatus(String[][] params) {

		Log.d("trinusaio", "CONNECTION END");
		// stop discovery
		try {
			discovery.stop();
		} catch (IOException e) {
			Log.e("trinusaio", "Could not stop discovery", e);
		}
		
		// stop sensor handler
		sensorHandler.stop();

		// close the stream connection
		streamConnection.close();

		state = ConnectionState.NOT_CONNECTED;
		broadcastStatus(params);

		Log.d("trinusaio", "CONNECTION ENDED");
	}

	public void disconnect() {
		disconnectWithStatus(null);
	}

	public void shutdown() {
		disconnect();
	}
	

	public void startSensors() {
		Log.d("trinusaio", "Starting sensors");
		// start sensor handler
		if (! sensorHandler.start(streamConnection,this))
			broadcastStatus(new String[][] { 
					{ "message", "WARNING: Missing orientation hardware, headtracking / SteamVR won't work!" }
				}
			);
		Log.d("trinusaio", "Ready");		
	}
	
	public void stopSensors() {
		sensorHandler.reset();
	}

	public ConnectionState getState() {
		return state;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("trinusaio", "ServiceBind " + intent);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("trinusaio", "ServiceCreate");

		// ongoing notification while the service runs
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).
				setContentTitle("Trinus Running");

		Intent resultIntent = new Intent(Intent.ACTION_MAIN);
		resultIntent.setClass(getBaseContext(), TrinusActivity.class);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(resultPendingIntent);

		Notification notification = nb.build();
		// These flags keep the user from dismissing the notification while the service runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		// The same id is cancelled in onDestroy.
		int notificationId = 1;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
		
		if (instance != null)
			Log.d("trinusaio", ">>>>>>>>>>>>>>>>>>>>> EXISTING SERVICE! " + instance);
		
		instance = this;
	}

	@Override
	public void onDestroy() {
		// remove the ongoing notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);

		// release the connection, discovery and sensors
		disconnect();
		if (instance == this)
			instance = null;

		super.onDestroy();
		
		Log.d("trinusaio", "ServiceDestroy");
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("trinusaio", "ServiceRebind " + intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("trinusaio", "ServiceStartCommand " + intent);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("trinusaio", "ServiceUnbind " + intent);
		
		// Returning true makes the system call onRebind for later binds.
		return true;
	}
	

}
