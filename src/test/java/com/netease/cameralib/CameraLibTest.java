package com.netease.cameralib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.filter.BitmapFilter;
import com.netease.my.R;
import com.netease.neox.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The camera library as its caller uses it, on the phone stand-in (com.netease.neox.Phone). */
@RunWith(RobolectricTestRunner.class)
public class CameraLibTest {
    private Activity caller;
    private final List<Bitmap> processed = new ArrayList<Bitmap>();

    @Before
    @After
    public void noCameras() {
        ShadowCamera.clearCameraInfo(); // Robolectric keeps them from test to test
    }

    @Before
    public void setUp() {
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        CameraData.photo = null;
    }

    /** Starts the activity the last intent names, as Android would. */
    private <T extends Activity> T startNext(Class<T> cls) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void cameraShotGoesToTheEditor() {
        Phone.cameras(true);
        new CameraLib().openCamera(caller, "x.png", 256, 256, true, processed::add);
        CameraActivity camera = startNext(CameraActivity.class);
        // effects the camera lists and the array names: none, mono, negative, sepia, aqua
        assertEquals(5, ((ViewGroup) camera.findViewById(R.id.scrollViewLinearLayout)).getChildCount());
        // a preview frame is drawn once; a redraw before the next frame draws no recycled bitmap
        CameraPreview preview = camera.findViewById(R.id.cameraPreview);
        preview.onPreviewFrame(new byte[preview.previewWidth * preview.previewHeight * 3 / 2], null);
        preview.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Canvas redraw = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        preview.draw(redraw);
        assertEquals("Bitmap (8 x 8)", shadowOf(redraw).getDescription());

        camera.findViewById(R.id.btnTake).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(1, editor.requestCode);
        assertEquals(800, CameraData.photo.getWidth());
        assertEquals(600, CameraData.photo.getHeight());

        shadowOf(camera).receiveResult(editor.intent, 1, null);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void galleryPickGoesToTheEditorAndBackPicksAgain() throws Exception {
        Uri photo = Phone.photo(640, 480);
        new CameraLib().openGallery(caller, "y.png", 0, 240, true, processed::add);
        GalleryActivity gallery = startNext(GalleryActivity.class);
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult editor = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(640, CameraData.photo.getWidth());

        shadowOf(gallery).receiveResult(editor.intent, 2, null);
        assertEquals(Intent.ACTION_PICK, shadowOf(gallery).getNextStartedActivityForResult().intent.getAction());
    }

    private EditorActivity editor(int photoWidth, int photoHeight, int width, int height) {
        CameraData.photo = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
        CameraSettings settings = CameraSettings.getCameraSettings();
        settings.setInfo("x.png", width, height, true);
        settings.setProcessPhotoFunction(processed::add);
        return Robolectric.buildActivity(EditorActivity.class).setup().get();
    }

    @Test
    public void editorHandsOnTheCroppedScaledFilteredPhoto() {
        EditorActivity editor = editor(400, 300, 200, 200);
        ViewGroup filters = editor.findViewById(R.id.editorScrollViewLinearLayout);
        assertEquals(6, filters.getChildCount());
        filters.getChildAt(BitmapFilter.GRAY_STYLE).performClick();
        assertEquals(BitmapFilter.GRAY_STYLE, ((CropView) editor.findViewById(R.id.cropView)).getFilterId());

        editor.findViewById(R.id.btnDone).performClick();
        assertEquals(1, processed.size());
        assertEquals(200, processed.get(0).getWidth());
        assertEquals(200, processed.get(0).getHeight());
        assertEquals(1, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());

        EditorActivity back = editor(400, 300, 200, 200);
        back.findViewById(R.id.btnBack2).performClick();
        assertEquals(2, shadowOf(back).getResultCode());
        assertEquals(1, processed.size());
    }

    /** The source region of the photo handed on: x, y, width, height. */
    private int[] cropOf(EditorActivity editor) {
        editor.findViewById(R.id.btnDone).performClick();
        Bitmap cropped = shadowOf(processed.remove(0)).getCreatedFromBitmap();
        return new int[] {shadowOf(cropped).getCreatedFromX(), shadowOf(cropped).getCreatedFromY(),
                cropped.getWidth(), cropped.getHeight()};
    }

    /** A finger pressed at (x, y) and moved by (dx, dy) in 40 steps. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + dx * i / 40, y + dy * i / 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void cropSquareStartsCentredAndStaysInsideThePhoto() {
        // a 400x300 photo shows at 0.68 in the 272x470 crop view: the square is its full height,
        // centred (x 50, less the truncation of 34 / 0.68)
        assertArrayEquals(new int[] {49, 0, 300, 300}, cropOf(editor(400, 300, 200, 200)));

        EditorActivity editor = editor(400, 300, 200, 200);
        CropView view = editor.findViewById(R.id.cropView);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        drag(view, x, y, 200, 200);
        // dragged down and right, it stops at the photo's edges: x 100 (less truncation), y 0
        assertArrayEquals(new int[] {99, 0, 300, 300}, cropOf(editor));

        // a 640x479 photo shows 204 high (203.6 rounded up): the square's 480 rows are cut at 479
        assertArrayEquals(new int[] {80, 0, 480, 479}, cropOf(editor(640, 479, 200, 200)));

        // the view 150 px down the screen: a drag from its centre moves the square down to the
        // photo's bottom edge
        editor = editor(300, 400, 200, 200);
        view = editor.findViewById(R.id.cropView);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        view.setTranslationY(150);
        drag(editor.getWindow().getDecorView(), x, y + 150, 0, 200);
        assertArrayEquals(new int[] {0, 99, 300, 300}, cropOf(editor));

        // auto aspect: the whole photo, scaled to the given height
        editor(400, 300, 0, 240).findViewById(R.id.btnDone).performClick();
        assertEquals(320, processed.get(0).getWidth());
        assertEquals(240, processed.get(0).getHeight());
    }

    @Test
    public void rotatedPhotoIsFilteredAndCroppedAsShown() {
        EditorActivity editor = editor(400, 300, 200, 200);
        CropView view = editor.findViewById(R.id.cropView);
        view.prepareImage(90);
        // the filter shows the photo turned, as prepared
        ((ViewGroup) editor.findViewById(R.id.editorScrollViewLinearLayout)).getChildAt(BitmapFilter.NONE_STYLE).performClick();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(300, shadowOf(shown).getCreatedFromBitmap().getWidth());
        // the photo turned to 300x400 shows at 0.907: the square is its full width, centred
        assertArrayEquals(new int[] {0, 50, 300, 300}, cropOf(editor));
    }

    @Test
    public void editorWithAPhotoThatDidNotDecodeTakesAFilter() {
        // CameraData.photo is null, as GalleryActivity leaves it for a file that does not decode
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        ((ViewGroup) editor.findViewById(R.id.editorScrollViewLinearLayout)).getChildAt(BitmapFilter.GRAY_STYLE).performClick();
        assertEquals(BitmapFilter.GRAY_STYLE, ((CropView) editor.findViewById(R.id.cropView)).getFilterId());
    }

    @Test
    public void withoutCameraNothingOpensAndWithoutPickerAToast() {
        new CameraLib().openCamera(caller, "x.png", 256, 256, true, processed::add);
        assertNull(shadowOf(caller).getNextStartedActivity());

        new CameraLib().openGallery(caller, "y.png", 256, 256, true, processed::add);
        startNext(GalleryActivity.class);
        assertEquals("你没有安装相册应用，无法选择", ShadowToast.getTextOfLatestToast());
    }
}
