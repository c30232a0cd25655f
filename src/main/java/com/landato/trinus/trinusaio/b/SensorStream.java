package com.landato.trinus.trinusaio.b;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.landato.trinus.trinusaio.a.TcpConnection;

/**
 * Streams sensor orientation packets over a TcpConnection.
 */
public abstract class SensorStream {
    // The socket used to transmit data
    TcpConnection connection = null;
    // Flag for when the system should be streaming data to the host
    volatile boolean running = false;
    // Shared buffer for float conversion
    static ByteBuffer floatBuffer = ByteBuffer.wrap(new byte[4]);
    // Returns the float as little-endian bytes, in the shared buffer's array
    public static byte [] floatBytes(final float value)
    {
        ((Buffer) floatBuffer).position(0);

        // ByteBuffer writes big-endian, and the swap gives little-endian: 1.0f becomes 00 00 80
        // 3F. The static shared array is returned, so it must be copied before the next call.
        byte[] array = floatBuffer.putFloat(value).array();
        for (int i = 0; i < array.length / 2; i++) {
            byte temp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = temp;
        }
        return(array);
    }

    //The packet buffer filled by writePacket and sent by the worker thread
    ByteBuffer packetBuffer=ByteBuffer.wrap(new byte[1+1+3*4+4*4]);
    Thread worker=null;

    /**
     * Writes a sensor event packet
     * @param values Orientation angles in degrees
     * @param vec Rotation vector
     */
    public void writePacket(float values[],float vec[]) {

        // Same lock as the worker, so a half-written packet is never cloned.
        synchronized (packetBuffer) {
            ((Buffer) packetBuffer).position(0);

            // Leaves position at 30, which tells the worker a packet is waiting. Writes between
            // two sends overwrite each other, and only the latest goes out.
            packetBuffer.put(TcpConnection.SENSOR_COMMAND);
            packetBuffer.put((byte)0);
            packetBuffer.put(floatBytes( values[0]));
            packetBuffer.put(floatBytes( values[1]));
            packetBuffer.put(floatBytes( values[2]));

            packetBuffer.put(floatBytes( vec[0]));
            packetBuffer.put(floatBytes( vec[1]));
            packetBuffer.put(floatBytes( vec[2]));
            packetBuffer.put(floatBytes( vec[3]));

        }
    }

    abstract void releaseSensors();
    abstract boolean registerSensors(final Context context);




    /**
     * Initiates a sensor stream
     * @param c The TcpConnection object
     * @param ctx The context to the application
     * @return True if sensors are available and the system started
     */
    public boolean start(TcpConnection c, Context ctx) {
        // Log
        Log.d("trinusaio", "SENSOR START " + this);

        // Set before the worker starts so its loop runs.
        running = true;

        //Set the connection
        connection = c;

        // Register sensors
        boolean gotSensors = registerSensors(ctx);

        if(gotSensors) {
            // Start the sensor send thread
            worker  = new Thread() {
                @Override
                public void run() {
                    while(running) {
                        byte array[] = null;
                        //Get global packet buffer and send it
                        synchronized (packetBuffer) {

                            // Check to see if any data is available
                            if (packetBuffer.position() > 0) {
                                //Clone current value
                                array = packetBuffer.array().clone();
                            }
                            ((Buffer) packetBuffer).position(0);
                        }

                        // Send the frame
                        if (array != null && running)
                        try {
                            c.send(array, true);
                        } catch (Exception e) {
                            Log.e("trinusaio", "Could not send sensor data", e);
                            // If the thread was killed then don't send another stop
                            if(running)
                                SensorStream.this.stop();
                        }
                        // Run for a while
                        if (running) {
                            try {
                                // 1000/250 = 4 ms, so at most 250 packets a second.
                                Thread.sleep((long) (1000 / 250f));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            worker.start();
        }

        // Return status
        return gotSensors;
    }

    public abstract void reset();

    /**
     * Stops the sensor stream and releases the sensors.
     */
    public void stop() {
        // Log
        Log.d("trinusaio","SENSOR END");

        // The worker loop ends after its current pass.
        running = false;

        // Release sensors
        releaseSensors();

        // Stop network thread
        if (worker!= null && worker.isAlive() && Thread.currentThread() != worker) {
            try {
                worker.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("trinusaio","SENSOR ENDED");
    }
}
