/*
 * Lets the user crop and filter the photo held in CameraData.photo. onCreate sizes a CropView to
 * 85% of the screen width and the full height and hands it the photo. It then builds one thumbnail
 * button per configured filter in a scroll list, which the filter button shows and hides. A filter
 * button passes its tagged id to CropView.applyFilter. The done handler takes
 * CropView.getCroppedImage, passes it to the ProcessPhotoFunction from CameraSettings, and
 * finishes with a result code.
 */
package com.netease.cameralib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.netease.filter.BitmapFilter;
import com.netease.my.R;

/**
 * Hosts the crop view and the filter list. Finishes with result 1 after handing the crop on, or
 * with 2 when going back or when there is no crop.
 */
public class EditorActivity extends Activity {
    private CropView cropView;
    private ImageButton filterButton;
    private ImageButton doneButton;
    private ImageButton backButton;
    private ScrollView editorFilterScrollView;

    private OrientationEventListener orientationEventListener;
    /**
     * Starts at -2 so that the first orientation reading that differs from it calls
     * orientationChanged.
     */
    private int currentOrientation = -2;
    private int currentDeg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        Bitmap oriPhoto = getPhoto();
        setImageInCropView(oriPhoto);
        setupFilterButtons();
        setupButtons();
    }

    private void setupButtons() {
        filterButton = (ImageButton) findViewById(R.id.btnFilter2);
        doneButton = (ImageButton) findViewById(R.id.btnDone);
        backButton = (ImageButton) findViewById(R.id.btnBack2);
        editorFilterScrollView = (ScrollView) findViewById(R.id.editorFilterScrollView);
        // The filter list starts hidden over a half-transparent grey, and selectFilter toggles it.
        editorFilterScrollView.setBackgroundColor(Color.argb(125, 64, 64, 64));
        editorFilterScrollView.setVerticalScrollBarEnabled(false);
        editorFilterScrollView.setVisibility(View.INVISIBLE);
    }

    public void setupFilterButtons() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        float imgWidthPercentage = 0.1f;
        int imgWidth = (int) (imgWidthPercentage * width);   // Image width as {imgWidthPercentage} of screen width

        // Display names and filter identifiers are paired by index; if the counts differ, no
        // buttons are built.
        String[] nameArr = getResources().getStringArray(R.array.image_filter_names_chn);
        String[] strFilterArr = getResources().getStringArray(R.array.image_filter_names);
        if (strFilterArr.length != nameArr.length) {
            Log.d("CameraDBG", "Image filter names and chinese names not match");
            return;
        }

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.editorScrollViewLinearLayout);

        for (int i = 0; i < nameArr.length; i++) {
            Button button = new Button(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            button.setLayoutParams(params);
            button.setText(nameArr[i]);
            button.setTextColor(Color.WHITE);
            button.setOnClickListener(filterButtonListener);
            button.setBackgroundColor(Color.TRANSPARENT);

            // Every thumbnail starts from the same default image, scaled to 10% of the screen
            // width at its own aspect (for example 108 pixels wide on a 1080-pixel screen), and is
            // then filtered with that button's filter.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter_image);
            float bmpScale = (float) bitmap.getHeight() / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, imgWidth, (int) (imgWidth * bmpScale), false);

            int bitmapFilterID;
            try {
                // A name the converter rejects skips its button, so the list can hold fewer
                // buttons than the arrays have entries.
                bitmapFilterID = CameraUtils.BitmapFilterStr2ID(strFilterArr[i]);
            } catch (Exception e) {
                Log.d("CameraDBG", "Filter NOT exist: " + strFilterArr[i]);
                e.printStackTrace();
                continue;
            }
            // The tag carries the filter id that filterButtonListener reads back.
            button.setTag(bitmapFilterID);

            bitmap = BitmapFilter.changeStyle(bitmap, bitmapFilterID);

            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            button.setCompoundDrawablesRelative(null, drawable, null, null);

            linearLayout.addView(button);
        }
    }

    private Bitmap getPhoto() {
        return CameraData.photo;
    }

    private void setImageInCropView(Bitmap oriPhoto) {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The area the photo is scaled to fit is 85% of the screen width by the full height.
            // Any failure is only logged, which leaves the view without an image.
            int cropViewWidth = (int) Math.floor(size.x * 0.85f);
            int cropViewHeight = size.y;
            cropView = (CropView) findViewById(R.id.cropView);
            cropView.setViewWidth(cropViewWidth);
            cropView.setViewHeight(cropViewHeight);
            cropView.setOriBitmap(oriPhoto);
            cropView.prepareImage(currentDeg);
        } catch (Exception ex) {
            Log.d("CameraDBG", "Display image in editor view error.");
            ex.printStackTrace();
        }
    }

    /**
     * Runs after layout, when button widths are known, and sets each of the three buttons' height
     * to the filter button's width.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageButton btn = (ImageButton) findViewById(R.id.btnFilter2);
        int width = btn.getWidth();
        CameraUtils.setButtonHeight((ImageButton) findViewById(R.id.btnFilter2), width);
        CameraUtils.setButtonHeight((ImageButton) findViewById(R.id.btnDone), width);
        CameraUtils.setButtonHeight((ImageButton) findViewById(R.id.btnBack2), width);
    }

    private void setupOrientationEventListener() {
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Only a change in the orientation returned by CameraUtils calls
                // orientationChanged. The new value is stored after the call, so the handler still
                // gets the old one as its first argument.
                int orientation = CameraUtils.getOrientationFromDegree(degrees);
                if (currentOrientation != orientation) {
                    orientationChanged(currentOrientation, orientation);
                    currentOrientation = orientation;
                }
            }
        };

        // The listener is enabled only when the device can report orientation.
        if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            Log.d("CameraDBG", "Cannot detect orientation change");
        }
    }

    private void orientationChanged(int oldOrientation, int newOrientation) {
        // Every orientation currently resets buttons and image to 0 degrees
        switch (newOrientation) {
            default:
                int deg = 0;
                CameraUtils.rotateButton(filterButton, currentDeg, deg);
                CameraUtils.rotateButton(doneButton, currentDeg, deg);
                CameraUtils.rotateButton(backButton, currentDeg, deg);
                cropView.prepareImage(deg);
                currentDeg = deg;
                break;
        }
    }

    public void backToPreviousActivity(View view) {
        // Disabling the listener before finishing stops its sensor callbacks.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        this.setResult(CameraSettings.CAMERA_CANCEL);
        this.finish();
    }

    public void goToMainActivity(View view) {
        Log.d("EditorActivity", "goToMainActivity");

        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }

        CropView image = (CropView) findViewById(R.id.cropView);

        CameraSettings cameraSettings = CameraSettings.getCameraSettings();
        // The photo handler comes from the camera settings and is called only with a non-null
        // crop.
        ProcessPhotoFunction processPhotoFunction = cameraSettings.getProcessPhotoFunction();

        // A failed or null crop skips processPhoto and finishes with result 2, as going back does.
        Bitmap croppedBitmap = null;
        try {
            croppedBitmap = image.getCroppedImage();
        } catch (Exception ex) {
            Log.d("CameraDBG", "getCroppedImage failed");
            ex.printStackTrace();
        }

        if (croppedBitmap != null) {
            Log.d("CameraDBG", "Process photo");
            processPhotoFunction.processPhoto(croppedBitmap);
        }

        this.setResult(croppedBitmap != null ? CameraSettings.CAMERA_OK : CameraSettings.CAMERA_CANCEL);
        this.finish();
    }

    public void selectFilter(View view) {
        if (editorFilterScrollView.getVisibility() == View.VISIBLE) {
            editorFilterScrollView.setVisibility(View.INVISIBLE);
        } else {
            editorFilterScrollView.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener filterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CameraDBG", "Select Filter: " + v.getTag());
            // The tag set in setupFilterButtons is turned back into the filter id through its
            // string form.
            cropView.applyFilter(Integer.parseInt(v.getTag().toString()));
        }
    };

}
