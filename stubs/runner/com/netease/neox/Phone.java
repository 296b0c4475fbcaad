package com.netease.neox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone under the camera library (com.netease.cameralib): its cameras, its media
 * store and its gallery app. The cameras are Robolectric's ShadowCamera, whose shutter gives a
 * JPEG of the picture size (Phone.Shutter), on a screen whose SurfaceViews have a surface
 * (Phone.Screen), both registered in robolectric.properties; the media store
 * is a provider on "media" that keeps JPEG files written here; the gallery app answers
 * ACTION_PICK on the media store. Used by examples/camera.txt and the cameralib tests; the shutter,
 * registered for every run, also serves NewImageCapture.takePhoto (the engine's camera).
 */
public class Phone {

    /** Adds a back camera, and a front one when front is true, each with colour effects. */
    public static void cameras(boolean front) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (int id = 0; id < (front ? 2 : 1); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            camera.getParameters().set("effect-values", "none,mono,negative,sepia,aqua");
            camera.release();
        }
    }

    /**
     * Saves a width x height JPEG in the media store and returns its content URI; the first photo
     * installs the media store and the gallery app.
     */
    public static Uri photo(int width, int height) throws IOException {
        if (media == null || media.getContext() != RuntimeEnvironment.getApplication()) {
            media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
            IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("content");
            filter.addDataAuthority(MediaStore.AUTHORITY, null);
            ComponentName gallery = new ComponentName("device.gallery", "device.gallery.PickActivity");
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            shadowOf(pm).addActivityIfNotPresent(gallery);
            shadowOf(pm).addIntentFilterForActivity(gallery, filter);
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + (media.files.size() + 1) + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg(width, height));
        out.close();
        media.files.add(file.getPath());
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.files.size());
    }

    /** A width x height JPEG, a colour ramp. */
    static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Media media;

    /** The media store: image ids 1, 2, ... and their files, in the _data column. */
    public static class Media extends ContentProvider {
        final List<String> files = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            long id = ContentUris.parseId(uri);
            if (id >= 1 && id <= files.size()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? files.get((int) id - 1) : id;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getLastPathSegment().equals("media") ? "vnd.android.cursor.dir/image" : "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** The camera's shutter: the JPEG callback gets a photo of the picture size. */
    @Implements(Camera.class)
    public static class Shutter extends ShadowCamera {
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, null);
            if (jpeg != null) {
                Camera.Size size = camera.getParameters().getPictureSize();
                jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
            }
        }
    }

    /** The screen: a SurfaceView's holder has a surface, valid or not, as on a phone. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final Surface surface = new Surface();
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }
}
