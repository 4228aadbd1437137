/*
 * Rotates a map marker to follow the device heading from the orientation sensor. start registers
 * the listener and does nothing when the device has no such sensor. stop unregisters it, and
 * setMarker binds the marker to turn. Events that arrive before a marker is set are read but
 * change nothing.
 */
package com.quamerio.customer.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

/**
 * 方向传感器: 按手机朝向旋转绑定的定位图标
 */
public class CompassHelper implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;
    private Context context;
    private Marker marker;
    /**
     * Time of the last handled event, used for throttling.
     */
    private long lastTime;

    public CompassHelper(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void start() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // 最多 100ms 转一次
        if (System.currentTimeMillis() - lastTime < 100) {
            return;
        }
        lastTime = System.currentTimeMillis();
        // 加上屏幕旋转的角度
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // getRotation returns 0 to 3 quarter turns. For example, a heading of 350 with rotation 1
        // gives (350 + 90) % 360 = 80.
        float angle = (event.values[0] + rotation * 90) % 360;
        if (marker != null) {
            // The marker gets 360 minus the angle, so an angle of 80 sets 280.
            marker.setRotateAngle(360 - angle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
