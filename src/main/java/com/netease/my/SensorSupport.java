/*
 * Starts and stops Android sensor listeners and stores or forwards their latest readings so the
 * native game side can poll them. Each sensor (magnetic field, proximity, accelerometer, gravity,
 * rotation vector) follows the same pattern. A static listener field marks whether the sensor is
 * running. The start method looks up the default sensor, refuses if already running, resets the
 * cached values and registers at game rate. The stop method unregisters and clears the field.
 * Magnetic readings are pushed straight to NativeInterface, while the others are cached in static
 * fields and read back through getters.
 */
package com.netease.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.netease.neox.NativeInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * All state is static, so each sensor has at most one registration for the whole process, shared
 * by every caller.
 */
public class SensorSupport {

    /**
     * Returns the display's rotation constant, not an angle, or 0 if anything throws. Example: a
     * phone turned a quarter to the left usually yields 1 (Surface.ROTATION_90) rather than 90.
     */
    public static int getOrientRotationDegree() {
        int ret = 0;
        try {
            WindowManager mWindowManager =
                    (WindowManager)Cocos2dxActivity.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = mWindowManager.getDefaultDisplay();
            // Display.getRotation gives 0 to 3 for 0, 90, 180 and 270 degrees of screen rotation
            // from the display's natural orientation.
            ret = display.getRotation();
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport getOrientRotationDegree error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport getOrientRotationDegree error:"+ex.toString());
        }
        return ret;
    }
    
    /**
     * Starts accelerometer, gravity and rotation vector updates together and reports true only if
     * all three registered.
     */
    public static boolean startDeviceMotionUpdates() {
        Log.d("SensorSupport", "startDeviceMotionUpdates in");
        boolean ret1 = false;
        boolean ret2 = false;
        boolean ret3 = false;
        try {
            // Each result is stored separately rather than chained with &&, so all three starts
            // are tried even when an earlier one returns false. Only a thrown exception skips the
            // remaining ones.
            ret1 = startAccUpdate();
            ret2 = startGravityUpdate();
            ret3 = startRotationVectorUpdate();
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport startDeviceMotionUpdates error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport startDeviceMotionUpdates error:"+ex.toString());
        }
        // Example: on a device without a gravity sensor ret2 is false, so this returns false, yet
        // the accelerometer and rotation vector listeners stay registered until
        // stopDeviceMotionUpdates is called.
        return (ret1&&ret2&&ret3);
    }
    
    /**
     * Stops the three sensors started by startDeviceMotionUpdates. Each stop does nothing if its
     * sensor is not running, so this is harmless after a partial start.
     */
    public static void stopDeviceMotionUpdates() {
        try {
            stopAccUpdate();
            stopGravityUpdate();
            stopRotationVectorUpdate();
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport stopDeviceMotionUpdates error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport stopDeviceMotionUpdates error:"+ex.toString());
        }
    }
    
    /**
     * Non-null exactly while a magnetic listener is registered. startMagUpdate and stopMagUpdate
     * use it as the running flag.
     */
    private static SensorEventListener magneticListener = null;
    /**
     * Returns true only when the platform accepted the registration. It returns false if there is
     * no sensor service, no magnetometer, or updates are already running.
     */
    public static boolean startMagUpdate() {
        boolean ret = false;
        try {
            Log.d("SensorSupport", "startMagUpdate in");
            SensorManager mSensorManager =
                    (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "startMagUpdate failed cuz getSystemService failed");
                return false;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mSensor == null) {
                Log.e("SensorSupport", "startMagUpdate failed cuz getDefaultSensor failed");
                return false;
            }
            // Refuses a second start instead of replacing the listener. Replacing it would leave
            // the old listener registered and impossible to unregister, since its reference would
            // be lost.
            if (magneticListener != null) {
                Log.e("SensorSupport", "startMagUpdate failed cuz magneticListener not null");
                return false;
            }

            magneticListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // values[0..2] are the field strength along the device x, y and z axes in
                    // microtesla.
                    float magx = event.values[0];
                    float magy = event.values[1];
                    float magz = event.values[2];
                    // Magnetic readings are not cached, so there is no getter. Every event goes
                    // straight to the native side on the thread that delivers sensor events, the
                    // main looper here since no handler is given.
                    NativeInterface.SensorSupportNativeOnMagUpdate(magx, magy, magz);
                }
            };
            // SENSOR_DELAY_GAME asks for roughly 20 ms between events. If this returns false, the
            // listener field is still set, so a later start refuses until stopMagUpdate clears it.
            ret = mSensorManager.registerListener(magneticListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
            Log.d("SensorSupport", "startMagUpdate return "+ret);
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport startMagUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport startMagUpdate error:"+ex.toString());
        }
        return ret;
    }
    
    public static void stopMagUpdate() {
        try {
            Log.d("SensorSupport", "stopMagUpdate in");
            if (magneticListener == null) {
                Log.e("SensorSupport", "stopMagUpdate ignore cuz magneticListener null");
                return;
            }
            
            // The service and sensor are looked up again rather than stored, so stop depends on
            // the same lookups succeeding as start did.
            SensorManager mSensorManager = (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "stopMagUpdate failed cuz getSystemService failed");
                return;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mSensor == null) {
                Log.e("SensorSupport", "stopMagUpdate failed cuz getDefaultSensor failed");
                return;
            }
            // The field is cleared only after unregistering. On any early return above it stays
            // non-null, and startMagUpdate keeps refusing.
            mSensorManager.unregisterListener(magneticListener, mSensor);
            magneticListener = null;
            Log.d("SensorSupport", "stopMagUpdate out");
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport stopMagUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport stopMagUpdate error:"+ex.toString());
        }
    }

    /**
     * Latest proximity reading. -1 means no event has arrived since the last start, because a real
     * distance is never negative.
     */
    private static float proximity = -1.0f;
    private static SensorEventListener proximityListener = null;
    public static boolean startProximityUpdate() {
        boolean ret = false;
        try {
            Log.d("SensorSupport", "startProximityUpdate in");
            SensorManager mSensorManager =
                    (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "startProximityUpdate failed cuz getSystemService failed");
                return false;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (mSensor == null) {
                Log.e("SensorSupport", "startProximityUpdate failed cuz getDefaultSensor failed");
                return false;
            }
            if (proximityListener != null) {
                Log.e("SensorSupport", "startProximityUpdate failed cuz proximityListener not null");
                return false;
            }

            // Reset before registering so a stale value from an earlier session is never taken for
            // a fresh one.
            proximity = -1.0f;
            proximityListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // values[0] is distance in centimetres. Many sensors report only two values,
                    // near (0) and their maximum range, so callers should treat it as near/far.
                    proximity = event.values[0];
                }
            };
            ret = mSensorManager.registerListener(proximityListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
            Log.d("SensorSupport", "startProximityUpdate return "+ret);
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport startProximityUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport startProximityUpdate error:"+ex.toString());
        }
        return ret;
    }
    
    public static void stopProximityUpdate() {
        try {
            Log.d("SensorSupport", "stopProximityUpdate in");
            if (proximityListener == null) {
                Log.d("SensorSupport", "stopProximityUpdate ignore cuz proximityListener null");
                return;
            }
            
            SensorManager mSensorManager = (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "stopProximityUpdate failed cuz getSystemService failed");
                return;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (mSensor == null) {
                Log.e("SensorSupport", "stopProximityUpdate failed cuz getDefaultSensor failed");
                return;
            }
            mSensorManager.unregisterListener(proximityListener, mSensor);
            proximityListener = null;
            Log.d("SensorSupport", "stopProximityUpdate out");
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport stopProximityUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport stopProximityUpdate error:"+ex.toString());
        }
    }
    
    /**
     * Keeps returning the last value after stopProximityUpdate, because stopping does not reset
     * it.
     */
    public static float getProximity() {
        return proximity;
    }
    
    /**
     * Latest accelerometer reading, written by the listener and read by getAcc. It is zero until
     * the first event after a start.
     */
    private static float accx = 0.0f;
    private static float accy = 0.0f;
    private static float accz = 0.0f;
    private static SensorEventListener acceleromererListener = null;
    public static boolean startAccUpdate() {
        Log.d("SensorSupport", "startAccUpdate in");
        boolean ret = false;
        try {
            SensorManager mSensorManager =
                 (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "startAccUpdate failed cuz getSystemService failed");
                return false;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mSensor == null) {
                Log.e("SensorSupport", "startAccUpdate failed cuz getDefaultSensor failed");
                return false;
            }
            // The same single-registration guard as startMagUpdate. The first start wins, and
            // later calls return false without touching the running listener.
            if (acceleromererListener != null) {
                Log.e("SensorSupport", "startAccUpdate failed cuz acceleromererListener not null");
                return false;
            }

            accx = 0.0f;
            accy = 0.0f;
            accz = 0.0f;
            acceleromererListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Acceleration in m/s² including gravity. A device lying flat reads about (0,
                    // 0, 9.81).
                    accx = event.values[0];
                    accy = event.values[1];
                    accz = event.values[2];
                }
            };
            ret = mSensorManager.registerListener(acceleromererListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
            Log.d("SensorSupport", "startAccUpdate return "+ret);
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport startAccUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport startAccUpdate error:"+ex.toString());
        }
        return ret;
    }
    
    public static void stopAccUpdate() {
        try {
            Log.d("SensorSupport", "stopAccUpdate in");
            if (acceleromererListener == null) {
                Log.e("SensorSupport", "stopAccUpdate ignore cuz acceleromererListener null");
                return;
            }
            
            SensorManager mSensorManager = (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "stopAccUpdate failed cuz getSystemService failed");
                return;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mSensor == null) {
                Log.e("SensorSupport", "stopAccUpdate failed cuz getDefaultSensor failed");
                return;
            }
            mSensorManager.unregisterListener(acceleromererListener, mSensor);
            acceleromererListener = null;
            Log.d("SensorSupport", "stopAccUpdate out");
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport stopAccUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport stopAccUpdate error:"+ex.toString());
        }
    }
    
    /**
     * Returns a new array each call, so callers may keep or change it without affecting the cached
     * values. After a stop it holds the last reading, not zeros.
     */
    public static float[] getAcc() {
        float[] ret = new float[3];
        ret[0] = accx;
        ret[1] = accy;
        ret[2] = accz;
        return ret;
    }
    
    /**
     * Latest gravity vector from the fused gravity sensor, read by getGravity. It stays zero on
     * devices where startGravityUpdate fails for lack of the sensor.
     */
    private static float gravityx = 0.0f;
    private static float gravityy = 0.0f;
    private static float gravityz = 0.0f;
    private static SensorEventListener gravityListener = null;
    public static boolean startGravityUpdate() {
        boolean ret = false;
        try {
            Log.d("SensorSupport", "startGravityUpdate in");
            SensorManager mSensorManager =
                    (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "startGravityUpdate failed cuz getSystemService failed");
                return false;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (mSensor == null) {
                Log.e("SensorSupport", "startGravityUpdate failed cuz getDefaultSensor failed");
                return false;
            }
            if (gravityListener != null) {
                Log.d("SensorSupport", "startGravityUpdate failed cuz gravityListener not null");
                return false;
            }

            gravityx = 0.0f;
            gravityy = 0.0f;
            gravityz = 0.0f;
            gravityListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only the gravity component, in m/s². Subtracting it from the accelerometer
                    // reading gives linear acceleration.
                    gravityx = event.values[0];
                    gravityy = event.values[1];
                    gravityz = event.values[2];
                }
            };
            ret = mSensorManager.registerListener(gravityListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
            Log.d("SensorSupport", "startGravityUpdate return "+ret);
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport startGravityUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport startGravityUpdate error:"+ex.toString());
        }
        return ret;
    }
    
    public static void stopGravityUpdate() {
        try {
            Log.d("SensorSupport", "stopGravityUpdate in");
            if (gravityListener == null) {
                Log.e("SensorSupport", "stopGravityUpdate ignore cuz gravityListener null");
                return;
            }
            
            SensorManager mSensorManager = (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "stopGravityUpdate failed cuz getSystemService failed");
                return;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (mSensor == null) {
                Log.e("SensorSupport", "stopGravityUpdate failed cuz getDefaultSensor failed");
                return;
            }
            mSensorManager.unregisterListener(gravityListener, mSensor);
            gravityListener = null;
            Log.d("SensorSupport", "stopGravityUpdate out");
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport stopGravityUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport stopGravityUpdate error:"+ex.toString());
        }
    }

    /**
     * A fresh copy, like getAcc, holding the last vector seen even after stopping.
     */
    public static float[] getGravity() {
        float[] ret = new float[3];
        ret[0] = gravityx;
        ret[1] = gravityy;
        ret[2] = gravityz;
        return ret;
    }

    /**
     * Outputs of the rotation vector listener. The quaternion is in w, x, y, z order, the matrix
     * is 3x3 row-major, and the Euler array holds azimuth, pitch and roll in radians. The
     * 9-element size is what makes getRotationMatrixFromVector fill a 3x3 rather than a 4x4
     * matrix.
     */
    private static float[] rotationQuat = new float[4];
    private static float[] rotationMat = new float[9];
    private static float[] rotationEuler = new float[3];
    private static SensorEventListener rotationvectorListener = null;
    @SuppressLint("InlinedApi")
    public static boolean startRotationVectorUpdate() {
        boolean ret = false;
        try {
            Log.d("SensorSupport", "startRotationVectorUpdate in");
            SensorManager mSensorManager =
                    (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "startRotationVectorUpdate failed cuz getSystemService failed");
                return false;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (mSensor == null) {
                Log.e("SensorSupport", "startRotationVectorUpdate failed cuz getDefaultSensor failed");
                return false;
            }
            if (rotationvectorListener != null) {
                Log.e("SensorSupport", "startRotationVectorUpdate failed cuz rotationvectorListener not null");
                return false;
            }

            // Only the quaternion and matrix are zeroed here. rotationEuler keeps the angles from
            // the previous session until the first new event recomputes them.
            for (int i=0;i<4;++i)
                rotationQuat[i] = 0.0f;
            for (int i=0;i<9;++i)
                rotationMat[i] = 0.0f;
            rotationvectorListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Runs before the new values are computed, so it prints the angles from the
                    // previous event.
                    Log.d("SensorSupport", "onSensorChanged==="+rotationEuler[0]+","+rotationEuler[1]+","+rotationEuler[2]);
                    // The matrix must be filled first, because getOrientation on the next lines
                    // derives the angles from it. The quaternion comes directly from the raw
                    // vector.
                    SensorManager.getRotationMatrixFromVector(rotationMat, event.values);
                    SensorManager.getQuaternionFromVector(rotationQuat, event.values);
                    // Example: a device lying flat and face up has pitch and roll near 0, and
                    // azimuth is its heading from magnetic north.
                    SensorManager.getOrientation(rotationMat, rotationEuler);
                }
            };
            // The same pattern as the other starts. A false result still leaves
            // rotationvectorListener set, so stopRotationVectorUpdate is needed before retrying.
            ret = mSensorManager.registerListener(rotationvectorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
            Log.d("SensorSupport", "startRotationVectorUpdate return "+ret);
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport startRotationVectorUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport startRotationVectorUpdate error:"+ex.toString());
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    public static void stopRotationVectorUpdate() {
        try {
            Log.d("SensorSupport", "stopRotationVectorUpdate in");
            // A missing listener is an expected case here and is logged at debug level, so calling
            // stop repeatedly is quiet.
            if (rotationvectorListener == null) {
                Log.d("SensorSupport", "stopRotationVectorUpdate ignore cuz rotationvectorListener null");
                return;
            }

            SensorManager mSensorManager = (SensorManager)Cocos2dxActivity.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                Log.e("SensorSupport", "stopRotationVectorUpdate failed cuz getSystemService failed");
                return;
            }
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (mSensor == null) {
                Log.e("SensorSupport", "stopRotationVectorUpdate failed cuz getDefaultSensor failed");
                return;
            }
            mSensorManager.unregisterListener(rotationvectorListener, mSensor);
            rotationvectorListener = null;
            Log.d("SensorSupport", "stopRotationVectorUpdate out");
        } catch(Throwable ex) {
            Log.e("SensorSupport", "SensorSupport stopRotationVectorUpdate error!");
            ex.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("SensorSupport stopRotationVectorUpdate error:"+ex.toString());
        }
    }

    /**
     * Returns the live shared array, not a copy. The listener overwrites it in place on each
     * event, so callers see changes and any writes they make are visible to other callers.
     */
    public static float[] getRotationQuat() {
        return rotationQuat;
    }

    /**
     * A live 3x3 row-major array, overwritten in place like the quaternion.
     */
    public static float[] getRotationMat() {
        return rotationMat;
    }

    /**
     * Also the live array. The log runs on every call, so frequent polling produces a log line
     * each time.
     */
    public static float[] getRotationEuler() {
        Log.d("SensorSupport", "getRotationEuler==="+rotationEuler[0]+","+rotationEuler[1]+","+rotationEuler[2]);
        return rotationEuler;
    }
    
}
