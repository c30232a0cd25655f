/*
 * Checks DeviceSensorStream's yaw directly on PhoneHost's emulated sensors, without the activity
 * or a PC, by reading the float after the two header bytes of its little-endian packetBuffer,
 * where TrinusAppTest reads yaw from the socket.
 */
package com.landato.trinus.trinusaio.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.landato.trinus.trinusaio.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class DeviceSensorStreamTest {

    @Test
    public void yawPastHalfTurnFromFirstFixWraps() {
        Sensor[] sensors = PhoneHost.giveSensors();
        DeviceSensorStream stream = new DeviceSensorStream();
        assertTrue(stream.registerSensors(RuntimeEnvironment.getApplication()));
        // Facing east, so the first fix has an azimuth of -90 degrees; then a turn of 2 rad (114.6 deg).
        float[] east = { 22, 0, -40 };
        long nanos = 0;
        // Two still readings set the first fix before the turn.
        for (int i = 0; i < 2; i++)
            PhoneHost.feedSensors(sensors, east, 0, nanos += 10000000);
        // 100 readings 10 ms apart at 2 rad/s are 2 rad, 114.6 degrees; the yaw is that turn
        // alone, measured from the first fix.
        for (int i = 0; i < 100; i++)
            PhoneHost.feedSensors(sensors, east, 2, nanos += 10000000);
        float yaw = ByteBuffer.wrap(stream.packetBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getFloat(2);
        assertEquals(-114.6, yaw, 1);
    }

    @Test
    public void restartAfterPauseIntegratesNoGap() {
        Sensor[] sensors = PhoneHost.giveSensors();
        DeviceSensorStream stream = new DeviceSensorStream();
        assertTrue(stream.registerSensors(RuntimeEnvironment.getApplication()));
        for (long nanos = 10000000; nanos <= 50000000; nanos += 10000000)
            PhoneHost.feedSensors(sensors, 0, nanos);
        // A new session a minute later; turning at 1 rad/s for 40 ms.
        assertTrue(stream.registerSensors(RuntimeEnvironment.getApplication()));
        for (long nanos = 60000000000L; nanos <= 60050000000L; nanos += 10000000)
            PhoneHost.feedSensors(sensors, 1, nanos);
        float yaw = ByteBuffer.wrap(stream.packetBuffer.array()).order(ByteOrder.LITTLE_ENDIAN).getFloat(2);
        // 0.04 rad is 2.3 degrees; the sign is not checked.
        assertEquals(2.3, Math.abs(yaw), 1);
    }
}
