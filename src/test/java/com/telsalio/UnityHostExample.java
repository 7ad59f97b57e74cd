/*
 * Drives the plug-in under Robolectric the way the Unity game would, with a billing service
 * answering for Play's component and two rotation sensors registered. It starts the billing flow,
 * shares plain text and then a file, feeds two sensor events, and finally prints every message
 * that reached Unity. Each started activity intent is popped from the application's queue and
 * printed, so the printNextStartedIntent calls must follow the order in which the plug-in starts
 * activities. It asserts nothing.
 */
package com.telsalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.telsalio.billing.iaplibrary.InAppTest;
import com.telsalio.billing.iaplibrary.PaidBillingService;
import com.telsalio.billing.iaplibrary.TestActivity;
import com.telsalio.gyroscope.SensorDetect;
import com.telsalio.sharedata.NativeShare;
import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

/**
 * The start, not a test: it plays the Unity game's part with the plug-in under Robolectric and
 * prints each intent that the plug-in starts and each message that reaches Unity. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnitysPart() throws Exception {
        // The device: Play's billing service installed (the unpaid stand-in) and rotation sensors.
        PaidBillingService.installAsPlay(new UnpaidBillingService());
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Kept in a variable so the events below can name it as their source.
        Sensor gameRotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        sensors.addSensor(gameRotation);

        InAppTest unity = Robolectric.buildActivity(InAppTest.class).setup().get();

        Method initBill = InAppTest.class.getDeclaredMethod("initBill", Activity.class, String.class, String.class, boolean.class);
        initBill.setAccessible(true);
        // initBill is private, hence the reflection; the empty key means verifyPurchase would
        // reject any purchase.
        initBill.invoke(unity, unity, "premium_levels", "", false);
        // The intent that initBill started becomes the TestActivity's launch intent, as Android
        // would create it.
        Robolectric.buildActivity(TestActivity.class, printNextStartedIntent()).setup();

        NativeShare share = new NativeShare();
        String authority = "com.ralnovex.vinayakapps.fileprovider";
        // No file path and no type, so only text is shared.
        share.shareData("I scored 120!", "My score", "", "", authority, unity);
        printNextStartedIntent();
        // A small file in the app's files directory gives the second share something to attach.
        File screenshot = new File(unity.getFilesDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        share.shareData("Look at this", "Screenshot", screenshot.getPath(), "image/png", authority, unity);
        printNextStartedIntent();

        SensorDetect sensorDetect = new SensorDetect();
        sensorDetect.checkForRotationVector(unity);
        sensorDetect.startAccelerometer(unity);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gameRotation).setValues(new float[] {0.5f, -0.5f, 0f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gameRotation).setValues(new float[] {0.25f, 0f, -0.25f}).build());
        sensorDetect.stopSensorManager();

        // Ten seconds on the main looper let the plug-in's delayed posts run before the messages
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (String message : UnityMessages.sent()) {
            System.out.println("to Unity: " + message);
        }
    }

    static Intent printNextStartedIntent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started: " + describe(intent));
        return intent;
    }

    /**
     * Intents held as extras are described recursively in brackets; an intent without extras
     * prints empty braces.
     */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("component=" + intent.getComponent() + " action=" + intent.getAction() + " type=" + intent.getType() + " extras={");
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
        }
        return text.append(" }").toString();
    }
}
