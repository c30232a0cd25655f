package com.landato.trinus.trinusaio.b;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class DeviceSensorStream extends SensorStream {
    private SensorManager sensorManager;
    private SensorFusion fusion = new SensorFusion();

    /**
     * Set to 2 by registerSensors and reset(). The listener moves it 2 -> 1 -> 0.
     */
    int state=2;    //0..initialized  1..prereset  2..need reset

    @Override
    public void releaseSensors() {
        fusion.onReset();

        //Release the sensors
        if(sensorManager != null)
            sensorManager.unregisterListener(listener);
    }

    @Override
    boolean registerSensors(final Context context) {
        // Setup and start sensors
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Each registration reports false on failure, and all three are required for a successful
        // start.
        boolean accelRegistered=sensorManager.registerListener(listener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
        boolean magRegistered=sensorManager.registerListener(listener,sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_FASTEST);
        boolean gyroRegistered=sensorManager.registerListener(listener,sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_FASTEST);

        Log.d("trinusaio","Acc "+accelRegistered+" Mag "+magRegistered+" Gyr "+gyroRegistered);




        // Start the fusion sensors.  Smoothing is disabled
        // Determine if our intialization was successful
        boolean initComplete = accelRegistered && magRegistered && gyroRegistered;
        state=2;
        if (initComplete) {
            fusion.setSmoothing(false);
        }
        return initComplete;
    }

    /**
     * This listener will be called by the Android event system whenever a sensor value is generated.
     */
    private final SensorEventListener listener = new SensorEventListener() {
        float angles[] = new float[3];
        float initialYaw=0;
        @Override
        @SuppressLint("NewApi")
        public void onSensorChanged(SensorEvent event) {
            // The first event after a reset only resets the fusion and is otherwise dropped.
            if(state==2)    //Need reset
            {
                fusion.reset();
                state=1;
            }
                else{
            // Put the event into the fusion engine
            fusion.onSensorEvent(event);

            // Get the orientation of the device from the fusion
            float[] rotation = fusion.getOrientationAngles();
            // The fusion's internal array; writePacket copies its values at once.
            float[] vector = fusion.getRotationVector();

            if (rotation != null) {
                    // 57.29578F converts radians to degrees
                    if (state==1)   //0 is initialized  1 prereset
                    {
                        // The first valid orientation becomes yaw zero and is not sent.
                        initialYaw = rotation[0] * 57.29578F;
                        state = 0;
                    }
                    else {
                        // Example: yaw 170 deg with an initial -20 deg gives 190, wrapped to -170.
                        angles[0] = rotation[0] * 57.29578F - initialYaw; // Yaw
                        if (angles[0] < -180)
                            angles[0] += 360;
                        else if (angles[0] > 180)
                            angles[0] -= 360;
                        // Roll is shifted by 90 deg and sent second, and pitch is sent third.
                        angles[1] = rotation[2] * 57.29578F + 90;
                        angles[2] = rotation[1] * 57.29578F;
                        // The rotation vector is sent as the fusion gives it, without the yaw
                        // offset.
                        writePacket(angles, vector);
                    }
            }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void reset() {
        state=2;
    }

}
