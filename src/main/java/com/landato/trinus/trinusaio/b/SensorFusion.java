/*
 * Estimates device orientation as a quaternion. The first accelerometer sample that, with the
 * latest stored magnetometer sample, gives a valid rotation matrix seeds the quaternion and sets
 * hasData. After that, accelerometer and magnetometer events are ignored and each gyroscope sample
 * rotates the quaternion by angular speed times elapsed time. reset, or setSmoothing, clears
 * hasData so the next accelerometer sample seeds it again. The getters turn the quaternion back
 * into a rotation vector and into orientation angles.
 */
package com.landato.trinus.trinusaio.b;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.util.Arrays;

import org.apache.commons.math3.complex.Quaternion;

public class SensorFusion {
    private boolean initialized = true;
    private MovingAverage accelSmoother;
    private MovingAverage magSmoother;
    private MovingAverage gyroSmoother;
    protected boolean smoothingEnabled = false;

    /**
     * Gates the whole pipeline: accelerometer and magnetometer input is taken only while it is
     * false, and gyroscope integration and the getters only while it is true.
     */
    protected boolean hasData = false;

    /**
     * Seconds between the last two gyroscope timestamps.
     */
    protected float dt = 0f;
    /**
     * Window size as a fraction of the measured sample rate. setSmoothing changes it to 0.08
     * before rebuilding the smoothers, but reset rebuilds them with whatever value is current.
     */
    protected float filterFactor = 0.2f;

    protected float[] gyroValues = new float[3];
    protected float[] magValues = new float[3];
    protected float[] accelValues = new float[3];
    protected float[] rotationMatrix = new float[9];
    protected float[] orientationAngles = new float[3];

    protected long timestamp = 0;
    protected long lastTimestamp = 0;

    /**
     * Stays null until computeOrientation first runs.
     */
    private Quaternion orientation;
    private Quaternion deltaRotation;

    private double[] quaternionValues = new double[4];
    /**
     * The getters return these scratch arrays themselves, so each call overwrites what the last
     * one returned, and reset replaces them with new zeroed arrays.
     */
    private float[] anglesCopy = new float[3];
    private float[] rotationVector = new float[4];
    private float[] rotationMatrixVec = new float[9];

    // Helper Functions

    private void quaternionFromAngles() {

        // Index 0 of the angles, the azimuth, is halved as Y, the negated pitch as Z, and the roll
        // as X. When all three are zero, the quaternion below is (1,0,0,0), the identity.
        double cosY = Math.cos(orientationAngles[0] / 2);
        double sinY = Math.sin(orientationAngles[0] / 2);

        double cosZ = Math.cos(-orientationAngles[1] / 2);
        double sinZ = Math.sin(-orientationAngles[1] / 2);

        double cosX = Math.cos(orientationAngles[2] / 2);
        double sinX = Math.sin(orientationAngles[2] / 2);

        orientation = new Quaternion(
                cosY * cosZ * cosX - sinY * sinZ * sinX,
                cosY * sinZ * cosX - sinY * cosZ * sinX,
                cosY * cosZ * sinX + sinY * sinZ * cosX,
                sinY * cosZ * cosX + cosY * sinZ * sinX
        );
    }

    /**
     * Divides gyroValues in place, so afterwards the array holds the unit rotation axis rather
     * than the raw rates.
     */
    private void integrateGyroRotation() {

        //Calculate the angular speed of the sample
        float omegaMagnitude = (float) Math.sqrt(
                Math.pow(gyroValues[0], 2) +
                        Math.pow(gyroValues[1], 2) +
                        Math.pow(gyroValues[2], 2)
        );

        //Normalize the rotation vector if it's big enough to get the axis
        if(omegaMagnitude > 1e-9f) {
            gyroValues[0] /= omegaMagnitude;
            gyroValues[1] /= omegaMagnitude;
            gyroValues[2] /= omegaMagnitude;
        }

        //Integrate around this axis with the angular speed by the timestep
        //in order to get a delta rotation from this sample over the timestep
        //We will convert this axis-angle representation of the delta rotation
        //into a quaternion and apply it to the orientation.
        float thetaOverTwo = omegaMagnitude * dt / 2.0f;
        // For example, 2 rad/s over dt 0.01 s gives thetaOverTwo 0.01. Below 1e-9 rad/s the axis
        // is left unnormalized, and the result is almost the identity.
        float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);

        quaternionValues[0] = sinThetaOverTwo * gyroValues[0];
        quaternionValues[1] = sinThetaOverTwo * gyroValues[1];
        quaternionValues[2] = sinThetaOverTwo * gyroValues[2];
        quaternionValues[3] = cosThetaOverTwo;

        // The Quaternion constructor used here takes the scalar part first and then the
        // three-element vector part.
        deltaRotation = new Quaternion(
                quaternionValues[3],
                Arrays.copyOfRange(quaternionValues, 0, 3));

        // The delta goes on the right of the current orientation, so it is applied about the
        // device's own axes.
        orientation = orientation.multiply(deltaRotation);
    }

    private void resetFilters() {
        // New MovingAverage instances start with empty history and a new rate clock.
        accelSmoother = new MovingAverage();
        accelSmoother.setScale(filterFactor);
        magSmoother   = new MovingAverage();
        magSmoother.setScale(filterFactor);
        gyroSmoother = new MovingAverage();
        gyroSmoother.setScale(filterFactor);
    }

    public void onSensorEvent(SensorEvent event) {
        // Process accelerometer data
        if(!hasData && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Put the original angles into the smoother array
            System.arraycopy(event.values, 0, accelValues, 0, gyroValues.length);
            // The smoother returns a new array, which replaces the field.
            if(smoothingEnabled) {
                accelValues = accelSmoother.smooth(accelValues);
            }

            // Process new measurements
            computeOrientation();
        }

        // Process magnetometer data
        if(!hasData && event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Put the original angles into the smoother array
            System.arraycopy(event.values, 0, magValues, 0, gyroValues.length);
            if(smoothingEnabled) {
                magValues = magSmoother.smooth(magValues);
            }
        }

        // Process gyroscope data
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Put the original angles into the smoother array
            System.arraycopy(event.values, 0, gyroValues, 0, gyroValues.length);
            if(smoothingEnabled) {
                gyroValues = gyroSmoother.smooth(gyroValues);
            }


            // Process new measurements
            timestamp = event.timestamp;

            // The gyroscope timestamp is in nanoseconds and is used only after an accelerometer
            // sample has seeded the orientation.
            updateGyro();
        }

        // Only the first three values are copied, so any further values in an uncalibrated event
        // are ignored.
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            System.arraycopy(event.values, 0, gyroValues, 0, gyroValues.length);

            if (smoothingEnabled) {
                gyroValues = gyroSmoother.smooth(gyroValues);
            }

            // Process new measurements
            timestamp = event.timestamp;

            updateGyro();
        }
    }

    public void setSmoothing(boolean enableFiltering) {
        initialized = true;
        smoothingEnabled = enableFiltering;
        filterFactor = 0.08f;
        // Clearing hasData makes the next accelerometer sample seed the orientation again from
        // accelerometer and magnetometer.
        hasData = false;
        resetFilters();
    }

    public void onReset() {
    }

    public void reset() {
        quaternionValues = new double[4];
        anglesCopy = new float[3];
        rotationVector = new float[4];
        rotationMatrixVec = new float[9];

        deltaRotation = null;
        orientation = null;
        hasData = false;
        // The next gyro sample only records its time again.
        lastTimestamp = 0;
        resetFilters();
    }

    protected void computeOrientation() {
        // estimate orientation from rotation matrix
        if(SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues)) {
            // getRotationMatrix returns false, for example in free fall, and hasData then stays
            // unset.
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            hasData = true;
        }
        // Runs even when the matrix failed, using the last stored angles, which are all zero
        // before any success.
        quaternionFromAngles();
    }

    public float[] getOrientationAngles() {
        if (hasData) {
            // Vector part x,y,z and scalar w fill the rotation vector that SensorManager expects,
            // and getOrientation then gives azimuth, pitch and roll in radians.
            rotationVector[0] = (float) orientation.getVectorPart()[0];
            rotationVector[1] = (float) orientation.getVectorPart()[1];
            rotationVector[2] = (float) orientation.getVectorPart()[2];
            rotationVector[3] = (float) orientation.getScalarPart();
            SensorManager.getRotationMatrixFromVector(rotationMatrixVec, rotationVector);
            SensorManager.getOrientation(rotationMatrixVec, anglesCopy);
            return anglesCopy;
        }
        // Callers get null until the orientation has been seeded.
        return null;
    }

    public float[] getRotationVector() {
        if (hasData) {
            rotationVector[0] = (float) orientation.getVectorPart()[0];
            rotationVector[1] = (float) orientation.getVectorPart()[1];
            rotationVector[2] = (float) orientation.getVectorPart()[2];
            rotationVector[3] = (float) orientation.getScalarPart();
        }
        // Returned even without data, so it then holds zeros after reset or the last values from
        // before.
        return rotationVector;
    }

    protected void updateGyro() {
        //If we haven't received data an update will fail
        if(hasData) {
            // The first gyroscope sample after seeding only records its time. For example, two
            // timestamps 5,000,000 ns apart give dt 0.005 s.
            if(lastTimestamp != 0) {
                dt = (timestamp - lastTimestamp) * (1.0f / 1000000000.0f);
                integrateGyroRotation();
            }
            lastTimestamp = timestamp;
        }
    }
}
