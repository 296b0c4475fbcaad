/*
 * Robolectric tests that drive the engine's device helpers against shadowed Android services,
 * checking both the values the helpers return and the native calls they make. Each test launches
 * Client, and most then drain NativeInterface's record so only calls caused by their own steps are
 * compared. Work the helpers post to the main looper is run by idling it before asserting. Helpers
 * that keep static singletons are reset by reflection, so a later test builds them afresh.
 */
package com.netease.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.netease.LBSSupport.LBSSupport;
import com.netease.neox.NativeInterface;

import org.cocos2dx.lib.Cocos2dxRecorder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The engine's jobs on the device's hardware: location, sensors, screen, camera and microphone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHardwareTest {

    @Before
    public void clearNativeCalls() {
        NativeInterface.takeCalls();
    }

    /**
     * Runs the main looper's due tasks, so posted helper work and layout passes finish before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationReachesTheEngine() throws Exception {
        // A new process: the location helper is made afresh for this Client.
        ReflectionHelpers.setStaticField(
                Class.forName(LBSSupport.class.getName() + "$InnerLBSSupport"), "inst", null);
        Client client = ClientTest.launch().get();
        LocationManager lm = (LocationManager) client.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off the answer is false; turning on GPS alone is enough for true.
        assertFalse(LBS.isGPSAvailable());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(LBS.isGPSAvailable());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(120.5);
        fix.setLatitude(30.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Drains anything sent before the request, so the list holds only this fix's report.
        NativeInterface.takeCalls();
        LBS.tryGetLocation();
        // The report is recorded only after the main looper runs, and 100 ms of virtual time lets
        // its queued work finish; the call carries longitude before latitude, 120.5 then 30.25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList("LBSNativeReceiveLocation(120.5, 30.25, 未知城市)"),
                NativeInterface.takeCalls());

        // A fix the geocoder refuses gives an error, and the coordinates still follow.
        fix.setLatitude(95);
        // Latitude 95 lies outside the valid -90 to 90 range, and fix is the same object already
        // set as last known location, so this request reads the changed value.
        LBS.tryGetLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> calls = NativeInterface.takeCalls();
        assertTrue(calls.toString(), calls.get(0).startsWith("LBSNativeGetLocationError(onReceiveLocation error"));
        assertEquals("LBSNativeReceiveLocation(120.5, 95.0, 未知城市)", calls.get(1));
    }

    @Test
    public void sensors() {
        Client client = ClientTest.launch().get();
        NativeInterface.takeCalls();
        ShadowSensorManager sensors = shadowOf((SensorManager) client.getSystemService(Context.SENSOR_SERVICE));
        // No sensors are registered yet, so the accelerometer start reports failure.
        assertFalse(SensorSupport.startAccUpdate());
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        for (Sensor s : Arrays.asList(acc, gravity, rotation, mag, proximity)) {
            sensors.addSensor(s);
        }
        assertTrue(SensorSupport.startDeviceMotionUpdates());
        assertFalse(SensorSupport.startAccUpdate());
        assertTrue(SensorSupport.startMagUpdate());
        assertTrue(SensorSupport.startProximityUpdate());
        // getProximity gives -1 before any proximity event has arrived.
        assertEquals(-1f, SensorSupport.getProximity(), 0f);

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1, 2, 3}).build(), acc);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 9.8f, 0}).build(), gravity);
        // a quarter turn about z
        float h = (float) Math.sqrt(0.5);
        // Rotation vector values are x, y, z of sin(θ/2)·axis, then cos(θ/2); with h = sin 45° =
        // cos 45°, θ is 90° about z.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0, 0, h, h}).build(), rotation);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] {10, 20, 30}).build(), mag);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5, 0, 0}).build(), proximity);

        assertArrayEquals(new float[] {1, 2, 3}, SensorSupport.getAcc(), 0f);
        assertArrayEquals(new float[] {0, 9.8f, 0}, SensorSupport.getGravity(), 0f);
        // The quaternion comes back with w first: w = h and z = h.
        assertArrayEquals(new float[] {h, 0, 0, h}, SensorSupport.getRotationQuat(), 1e-6f);
        // This is the row-major 90° rotation about z: first row (0, -1, 0), second row (1, 0, 0).
        assertArrayEquals(new float[] {0, -1, 0, 1, 0, 0, 0, 0, 1}, SensorSupport.getRotationMat(), 1e-6f);
        // The azimuth -π/2 equals atan2(R[1], R[4]) = atan2(-1, 0) on that matrix; pitch and roll
        // stay 0.
        assertArrayEquals(new float[] {(float) -Math.PI / 2, 0, 0}, SensorSupport.getRotationEuler(), 1e-6f);
        // Of the five events, only the magnetic field reading is forwarded as a native call; the
        // others are read back through the getters.
        assertEquals(Collections.singletonList("SensorSupportNativeOnMagUpdate(10.0, 20.0, 30.0)"),
                NativeInterface.takeCalls());
        assertEquals(5f, SensorSupport.getProximity(), 0f);

        SensorSupport.stopDeviceMotionUpdates();
        SensorSupport.stopMagUpdate();
        SensorSupport.stopProximityUpdate();
        // Between them the three stops unregister every listener the starts added, including the
        // device-motion ones.
        assertTrue(sensors.getListeners().isEmpty());

        // The value is the Surface rotation constant, so ROTATION_90 compares as 1, not 90.
        assertEquals(Surface.ROTATION_0, SensorSupport.getOrientRotationDegree());
        shadowOf(client.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, SensorSupport.getOrientRotationDegree());
    }

    /**
     * Flags the root view must carry while the engine is immersive; the checks mask with them, so
     * other bits don't matter.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /** The visible frame as the device would shrink it for the soft keyboard, then a layout. */
    private static void setVisibleHeight(Client client, int height) {
        // A smaller display height shrinks the frame the next layout reports; requestLayout plus
        // idle runs that layout so global-layout listeners fire.
        shadowOf(client.getWindowManager().getDefaultDisplay()).setHeight(height);
        client.getWindow().getDecorView().requestLayout();
        idle();
    }

    @Test
    public void navigationBarAndImmersiveMode() {
        // Set before launch, so Client starts on a device with no menu key, the case where Android
        // shows an on-screen navigation bar.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Client client = ClientTest.launch().get();
        View root = ((ViewGroup) client.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(IMMERSIVE, root.getSystemUiVisibility() & IMMERSIVE);
        Display display = client.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        NativeInterface.takeCalls();

        // The system reports the bars shown (flags 0), and the engine gets that value before the
        // layout's resize call.
        client.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        setVisibleHeight(client, 300);
        List<String> calls = NativeInterface.takeCalls();
        assertEquals("VirtualKeyAdjustNativeOnSystemUiVisibilityChange(0)", calls.get(0));
        // The resize call carries the full display width and the visible height of 300.
        assertTrue(calls.toString(), calls.contains(
                "VirtualKeyAdjustNativeOnGlobalLayoutResize(0, " + width + ", 300, 0)"));

        // Clearing the flags by hand checks that hideNavigationBar puts them back once its posted
        // work runs.
        root.setSystemUiVisibility(0);
        VirtualKeyAdjust.hideNavigationBar();
        idle();
        assertEquals(IMMERSIVE, root.getSystemUiVisibility() & IMMERSIVE);
        assertEquals(client.getResources().getDimensionPixelSize(client.getResources()
                .getIdentifier("navigation_bar_height_landscape", "dimen", "android")),
                VirtualKeyAdjust.getNavBarHeight());
        // Rules out both sides being 0, which would let the equality above pass.
        assertNotEquals(0, VirtualKeyAdjust.getNavBarHeight());
        // SDK 35 has no navigation_bar_width_landscape
        assertEquals(0, VirtualKeyAdjust.getNavBarWidth());
        ReflectionHelpers.setStaticField(VirtualKeyAdjust.class, "inst", null); // as a new process
    }

    @Test
    public void softKeyboard() {
        Client client = ClientTest.launch().get();
        int full = client.getWindow().getDecorView().getHeight();
        NativeInterface.takeCalls();
        setVisibleHeight(client, full * 2 / 3);
        assertTrue(NativeInterface.takeCalls().contains("KeyboardSupportNativeOnKeyboardShow()"));
        // The keyboard height is full minus the visible height, keeping the integer division: for
        // full = 601, visible is 400 and the height 201, not 601 / 3 = 200.
        assertEquals(full - full * 2 / 3, KeyboardSupport.getKeyboardHeight());
        setVisibleHeight(client, full);
        assertTrue(NativeInterface.takeCalls().contains("KeyboardSupportNativeOnKeyboardHide()"));
        assertEquals(0, KeyboardSupport.getKeyboardHeight());
    }

    @Test
    public void engineCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registered before launch: id 0 faces back and id 1 faces front, which the later checks
        // on the last opened id rely on.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ClientTest.launch();
        NativeInterface.takeCalls();

        // With false, camera id 0 is opened; the work is posted, so the looper must idle before
        // the preview starts.
        NewImageCapture.openCamera(640, 480, false);
        idle();
        NewImageCapture.staticStartCameraPreview();
        List<String> calls = NativeInterface.takeCalls();
        // The preview-ready call, carrying the requested 640 by 480, comes before the open result.
        assertTrue(calls.toString(), calls.get(0).startsWith("NewImageCaptureNativeReadyPreview(640, 480, "));
        assertEquals("NewImageCaptureNativeCameraOpenResult(true)", calls.get(1));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The open Camera is read from its private field so the shadow can feed it a frame.
        Camera camera = ReflectionHelpers.getField(NewImageCapture.getInstance(), "currentCamera");
        // 640 * 480 * 3 / 2 = 460800 bytes is a YUV 4:2:0 frame: 307200 luma bytes, then 153600
        // chroma bytes, all set to 128 here.
        byte[] grey = new byte[640 * 480 * 3 / 2];
        Arrays.fill(grey, (byte) 128);
        shadowOf(camera).invokePreviewCallback(grey);
        int[] pixels = NewImageCapture.getCameraCaptureImageData();
        // There is one ARGB int per pixel, 307200 in all; the last one is checked as a grey
        // sample, with 0xff in its top byte for opaque.
        assertEquals(640 * 480, pixels.length);
        assertEquals(0xff959595, pixels[640 * 480 - 1]);

        assertEquals(0, NewImageCapture.getFlashMode());
        // Mode 2 maps to the camera's auto flash setting; the change is posted, so idle runs it.
        NewImageCapture.setFlashMode(2);
        idle();
        assertEquals(2, NewImageCapture.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
        assertTrue(NewImageCapture.cameraFocusAt(0.5f, 0.5f));
        idle();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // Switching opens id 1, and on that front camera a focus request returns false.
        NewImageCapture.switchCamera();
        idle();
        assertTrue(NewImageCapture.isFrontCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(NewImageCapture.cameraFocusAt(0.5f, 0.5f));
        NativeInterface.takeCalls();

        // The phone stand-in's shutter hands takePicture's callback a JPEG of the picture size.
        NewImageCapture.takePhoto();
        // Only the last two calls are compared, since others may come first; the capture result is
        // reported before the stop result.
        NewImageCapture.stopCamera();
        calls = NativeInterface.takeCalls();
        assertEquals(Arrays.asList("NewImageCaptureNativeCameraCaptureResult(true)",
                "NewImageCaptureNativeCameraStopResult(true)"), calls.subList(calls.size() - 2, calls.size()));
        assertFalse(NewImageCapture.isFrontCamera());

        // a photo asked for with the camera closed fails, and the engine is told so
        NewImageCapture.getInstance().auxTakePhoto();
        // The failed capture is reported only after posted work runs, possibly among other calls,
        // hence the contains check.
        idle();
        calls = NativeInterface.takeCalls();
        assertTrue(calls.toString(), calls.contains("NewImageCaptureNativeCameraCaptureResult(false)"));
    }

    @Test
    public void amrRecording() {
        Client client = ClientTest.launch().get();
        Cocos2dxRecorder recorder = new Cocos2dxRecorder(client);
        File amr = new File(client.getCacheDir(), "voice.amr");
        // Type 0 with mode 2 gives narrow-band AMR at 5900 bps, which is mode 2 in the standard
        // AMR-NB rate list (4750, 5150, 5900, ...).
        assertTrue(recorder.startRecorder(amr.getPath(), 0, 2));
        ShadowMediaRecorder shadow = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadow.getOutputFormat());
        assertEquals(5900, shadow.getAudioEncodingBitRate());
        assertEquals(amr.getPath(), shadow.getOutputPath());
        assertTrue(recorder.isRecording());
        assertEquals(0, recorder.getPowerForRecord());
        assertTrue(recorder.stopRecorder() >= 0);
        assertFalse(recorder.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());

        // A path ending in .mp3 is refused: start returns false and nothing records.
        assertFalse(recorder.startRecorder(new File(client.getCacheDir(), "voice.mp3").getPath(), 0, 2));
        assertFalse(recorder.isRecording());

        // wide band, type 1, mode 8
        assertTrue(recorder.startRecorder(amr.getPath(), 1, 8));
        // A new start makes a new MediaRecorder, so its shadow is fetched again.
        shadow = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mMediaRecorder"));
        assertEquals(MediaRecorder.OutputFormat.AMR_WB, shadow.getOutputFormat());
        // 23850 bps is mode 8, the top rate of AMR-WB.
        assertEquals(23850, shadow.getAudioEncodingBitRate());
    }
}
