/*
 * Reads the device's orientation sensor and forwards its readings to a Unity scene object named
 * Ground through UnityPlayer.UnitySendMessage. checkForRotationVector first tells Unity whether a
 * rotation vector sensor exists. startAccelerometer then registers this object as a listener, and
 * each onSensorChanged event sends the three components as degrees. All these calls share the
 * sensorManager field, which stopSensorManager also uses to unregister.
 */
package com.telsalio.gyroscope;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SensorDetect implements SensorEventListener {

    Sensor gameRotation;
    Sensor rotationVector;
    SensorManager sensorManager;

    /**
     * Returns true only when a default TYPE_ROTATION_VECTOR sensor is present, and also sets the
     * sensorManager and rotationVector fields.
     */
    public boolean isRotationVector(Context context){

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if(rotationVector != null){
            return true;
        }else{
            return false;
        }
    }

    public void checkForRotationVector(Context context){

        String hasRotationVectorSenssor;

        if(isRotationVector(context)){
             hasRotationVectorSenssor = "true";
        }else{
             hasRotationVectorSenssor = "false";
        }

        // Unity receives the answer as the text "true" or "false", because UnitySendMessage passes
        // only a string.
        UnityPlayer.UnitySendMessage("Ground","hasRotationVector", hasRotationVectorSenssor);

    }

    public void startAccelerometer(Context context) {

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gameRotation = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // Without a game rotation vector, the rotation vector that checkForRotationVector reports streams.
        if(gameRotation == null){
            gameRotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        // Readings arrive in onSensorChanged at the normal delay rate until stopSensorManager
        // unregisters this listener.
        sensorManager.registerListener(this, gameRotation, SensorManager.SENSOR_DELAY_NORMAL);

    }

    public void stopSensorManager(){
        // Uses the manager set by startAccelerometer or isRotationVector, so one of them must run
        // first.
        sensorManager.unregisterListener(this);
    }
    @Override
    public void onSensorChanged(SensorEvent event) {


        String rotateX = null;
        String rotateY = null;
        String rotateZ = null;
        String rotateInDegree = "";

        // Map each rotation vector component to a value in the 0..360 range
        if(event.values[0] > 0){
            // A positive value v maps to 180*(2-v), so 0.5 gives 270 and 1 gives 180. A
            // non-positive v maps to 180*|v|, so -0.5 gives 90.
            float a1 = 180 * (1-event.values[0] + 1);
            rotateX = String.valueOf(a1);
        }else if(event.values[0] <= 0){
            float a2 = (Math.abs(180 * event.values[0]));
            rotateX = String.valueOf(a2);
        }
        if(event.values[1] > 0){
            float a1 = 180 * (1-event.values[1] + 1);
            rotateY = String.valueOf(a1);
        }else if(event.values[1] <= 0){
            float a2 = (Math.abs(180 * event.values[1]));
            rotateY = String.valueOf(a2);
        }
        if(event.values[2] > 0){
            float a1 = 180 * (1-event.values[2] + 1);
            rotateZ = String.valueOf(a1);
        }else if(event.values[2] <= 0){
            float a2 = (Math.abs(180 * event.values[2]));
            rotateZ = String.valueOf(a2);
        }

        // Subtracting from 360 gives the degrees that are sent: v = 0.5 gives 360 - 270 = 90, v =
        // -0.5 gives 270, and v = 0 gives 360.
        float xDegreeCal = 360 - Float.parseFloat(rotateX);
        float yDegree = 360 - Float.parseFloat(rotateY);
        float zDegree = 360 - Float.parseFloat(rotateZ);

        rotateInDegree = xDegreeCal + "," + yDegree + "," + zDegree;
        Log.e("game rotation values : " ,rotateInDegree);

         // Sent once per sensor event as "x,y,z", for example "90.0,270.0,360.0".
         UnityPlayer.UnitySendMessage("Ground","onRotationValueChange", rotateInDegree);


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
