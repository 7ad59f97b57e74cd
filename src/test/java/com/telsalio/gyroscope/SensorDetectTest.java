/*
 * Checks that SensorDetect reports whether the device has a rotation vector sensor and streams
 * rotation readings to Unity, using Robolectric's shadow sensor manager to add sensors and inject
 * events. Each check and each reading shows up as a line in the Unity log, and
 * UnityMessages.sent() returns those lines in order.
 */
package com.telsalio.gyroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorDetectTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets a test add sensors to the device and push events to whatever listeners
     * SensorDetect has registered.
     */
    final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

    @Test
    public void reportsWhetherTheDeviceHasARotationVector() {
        SensorDetect detect = new SensorDetect();
        detect.checkForRotationVector(context);
        // With no sensor added yet, the answer is false. The first message in the asserted list
        // shows that the check also sent hasRotationVector false to Unity.
        assertFalse(detect.isRotationVector(context));

        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationVector);
        detect.checkForRotationVector(context);
        // Once the sensor is added, a second check flips the answer to true and sends a second
        // message.
        assertTrue(detect.isRotationVector(context));

        // Without a game rotation vector, the rotation vector that Unity was told of streams.
        detect.startAccelerometer(context);
        // Passing rotationVector as the last argument sends the event only to listeners registered
        // for that sensor.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotationVector).setValues(new float[] {0f, 0f, 0f}).build(), rotationVector);
        assertEquals(List.of("UnitySendMessage(Ground, hasRotationVector, false)",
                "UnitySendMessage(Ground, hasRotationVector, true)",
                "UnitySendMessage(Ground, onRotationValueChange, 360.0,360.0,360.0)"), UnityMessages.sent());
    }

    @Test
    public void streamsRotationInDegreesUntilStopped() {
        Sensor gameRotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(gameRotation);
        SensorDetect detect = new SensorDetect();
        detect.startAccelerometer(context);

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gameRotation).setValues(new float[] {0.5f, -0.25f, 0f}).build());
        // The expected strings fit each value times 180 degrees, wrapped into the range (0, 360].
        // So 0.5 gives 90, -0.25 gives -45 and then 315, and 0 gives 360 rather than 0.
        assertEquals(List.of("UnitySendMessage(Ground, onRotationValueChange, 90.0,315.0,360.0)"), UnityMessages.sent());

        detect.stopSensorManager();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gameRotation).setValues(new float[] {0.1f, 0.1f, 0.1f}).build());
        // After stopSensorManager, the second event produces no message, so the log still holds
        // only the first reading.
        assertEquals(1, UnityMessages.sent().size());
    }
}
