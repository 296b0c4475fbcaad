/*
 * Runs the camera screen: it sizes the preview to the display, opens the back camera through a
 * CameraHelper, and builds the flash menu and a scrolling panel of colour-effect buttons. An
 * OrientationEventListener keeps the helper's current orientation code up to date, and the picture
 * callback reads that code to rotate the photo. Taking a photo hands control to the helper, whose
 * callback calls goToEditorActivity, which starts the editor for a result; a CAMERA_OK result
 * closes this screen. The onResume and onPause methods reopen and release the camera, and onResume
 * puts the front-camera flag and flash controls back to their back-camera state.
 */
package com.netease.cameralib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.netease.my.R;

import java.util.List;

public class CameraActivity extends Activity {
        /**
         * Request code for the editor launch; onActivityResult matches on it before it finishes
         * this activity.
         */
        final int OrirequestCode=1;
        private ImageButton btnSnap;
        private ImageButton btnFilter;
        private ImageButton btnBack;
        private ImageButton btnSwitchCamera;
        private ImageButton btnSwitchFlash;
        private ImageButton btnFlashON;
        private ImageButton btnFlashOFF;
        private ImageButton btnFlashAUTO;
        /**
         * True while the ON/OFF/AUTO flash menu is collapsed; switchFlash flips it, and each
         * setFlash* method sets it back to true.
         */
        private boolean isFlashButtonHidden;

        private ScrollView filterScrollView;

        private CameraHelper cameraHelper;

        private OrientationEventListener orientationEventListener;
        /**
         * Rotation in degrees written by orientationChanged from the latest orientation code.
         */
        private int  currentRotation;

        /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);


                setContentView(R.layout.activity_camera);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                RelativeLayout cameraPreviewRelativeLayout = (RelativeLayout) findViewById(R.id.cameraPreviewRelativeLayout);
                CameraPreview cameraPreview = (CameraPreview) findViewById(R.id.cameraPreview);

                cameraHelper = new CameraHelper();

                // Calculate viewWidth and viewHeight, fit to preview UI
                Display display = getWindowManager().getDefaultDisplay();
                Point outSize = new Point();
                display.getSize(outSize);
                // The helper must hold these sizes before initialize, which copies them into the
                // preview; on a 1080x1920 display they are 918 wide and 1920 high.
                cameraHelper.viewWidth = (int) (outSize.x * 0.85);
                cameraHelper.viewHeight = outSize.y;

                // The callback runs after the helper has stored the captured photo and restarted
                // the preview, so the editor is opened only once a photo exists.
                boolean open_camera_success =  cameraHelper.initialize(cameraPreviewRelativeLayout
                        , cameraPreview, this, new TakePhotoCallback() {
                            @Override public void callback() {
                                Log.d("CameraActivity", "call goToEditorActivity");
                                goToEditorActivity();
                            }
                        });
                // Initialization fails when there is no back camera or it cannot be opened or
                // configured; the screen then closes without setting up any buttons or the
                // orientation listener.
                if (!open_camera_success) {
                    finish();

                } else {
                    // Starts at zero until the first orientation change goes through
                    // orientationChanged.
                    currentRotation = 0;


                    // Setup buttons
                    setupFlashButtons();
                    // Needs the camera opened by initialize, because the filter list comes from
                    // the open camera's parameters.
                    setupFilterButtons();

                    // If phone rotate, listen for rotation event
                    setupOrientationEventListener();

                    Log.d("CameraActivity", "onCreate end");
                }
        }

        @Override
        public void onWindowFocusChanged (boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);

                // Runs here, not in onCreate, because views have no measured size before layout,
                // so getWidth would return 0; the filter button's width is passed as the height
                // for all three bottom-bar buttons.
                ImageButton filterButton = ((ImageButton)findViewById(R.id.btnFilter));
                int buttonHeight = filterButton.getWidth();
                CameraUtils.setButtonHeight((ImageButton)findViewById(R.id.btnFilter), buttonHeight);
                CameraUtils.setButtonHeight((ImageButton)findViewById(R.id.btnTake), buttonHeight);
                CameraUtils.setButtonHeight((ImageButton)findViewById(R.id.btnBack), buttonHeight);

                // The flash OFF button's width becomes both sides of each of the four flash
                // buttons.
                ImageButton settingsButon = ((ImageButton)findViewById(R.id.btnFlashOFF));
                int settingsButtonWidth = settingsButon.getWidth();
                CameraUtils.setButtonSize((ImageButton)findViewById(R.id.btnFlashON), settingsButtonWidth, settingsButtonWidth);
                CameraUtils.setButtonSize((ImageButton)findViewById(R.id.btnFlashOFF), settingsButtonWidth, settingsButtonWidth);
                CameraUtils.setButtonSize((ImageButton)findViewById(R.id.btnFlashAUTO), settingsButtonWidth, settingsButtonWidth);
                CameraUtils.setButtonSize((ImageButton)findViewById(R.id.btnSwitchFlash), settingsButtonWidth, settingsButtonWidth);
        }

        /**
         * Caches the button and panel views used by the flash and filter handlers, and starts with
         * the back camera selected and both the flash menu and the filter panel hidden.
         */
        public void setupFlashButtons() {
                btnFilter = (ImageButton)findViewById(R.id.btnFilter);
                btnSnap = (ImageButton)findViewById(R.id.btnTake);
                btnBack = (ImageButton)findViewById(R.id.btnBack);
                btnSwitchCamera = (ImageButton)findViewById(R.id.btnSwitchCamera);
                btnSwitchFlash = (ImageButton)findViewById(R.id.btnSwitchFlash);
                btnFlashON  = (ImageButton)findViewById(R.id.btnFlashON);
                btnFlashOFF  = (ImageButton)findViewById(R.id.btnFlashOFF);
                btnFlashAUTO  = (ImageButton)findViewById(R.id.btnFlashAUTO);
                filterScrollView = (ScrollView)findViewById(R.id.filterScrollView);

                // Setup Buttons
                isFrontCameraSelected = false;
                isFlashButtonHidden = true;
                btnFlashON.setVisibility(View.INVISIBLE);
                btnFlashOFF.setVisibility(View.INVISIBLE);
                btnFlashAUTO.setVisibility(View.INVISIBLE);
                // Alpha 125 of 255 gives a half-transparent grey behind the filter buttons, so the
                // preview shows through.
                filterScrollView.setBackgroundColor(Color.argb(125, 64, 64, 64));
                filterScrollView.setVerticalScrollBarEnabled(false);
                filterScrollView.setVisibility(View.INVISIBLE);
        }

        /**
         * Adds one button to the filter panel for each effect that appears in both the name arrays
         * and the camera's supported list, in the order of the name arrays.
         */
        public void setupFilterButtons() {
                Display display = getWindowManager().getDefaultDisplay();
                Point outSize = new Point();
                display.getSize(outSize);
                float buttonSizePrecentage = 0.1f;
                // Icons are scaled to 10% of the screen width; on a 1080-pixel-wide screen that is
                // 108 pixels.
                int buttonSize = (int)(outSize.x * buttonSizePrecentage);

                List<String> supported_filter_names_list = cameraHelper.getSupportedFilterList();

                String[] filter_names = getResources().getStringArray(R.array.camera_filter_names);
                String[] filter_names_chn = getResources().getStringArray(R.array.camera_filter_names_chn);
                // The two arrays are read in parallel by index, so when their lengths differ no
                // filter buttons are added at all.
                if (filter_names.length != filter_names_chn.length) {
                        Log.d("CameraDBG", "Camera filter names and Chinese names not match.");
                        return;
                }

                // Dynamically add Button
                CameraSettings cs = CameraSettings.getCameraSettings();
                LinearLayout ll = (LinearLayout)findViewById(R.id.scrollViewLinearLayout);
                for (int i = 0; i < filter_names_chn.length; ++i) {
                        // Effects in the arrays that the camera does not report get no button; the
                        // helper always adds EFFECT_NONE to the list.
                        if (supported_filter_names_list.contains(filter_names[i])) {
                                Button button = new Button(this);

                                ViewGroup.LayoutParams imageViewParameters = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );

                                button.setLayoutParams( imageViewParameters );
                                button.setText(filter_names_chn[i]);
                                button.setTextColor(Color.WHITE);
                                // The tag holds the effect name that filterButtonListener passes
                                // to the helper, while the visible text is the Chinese label.
                                button.setTag(filter_names[i]);
                                button.setOnClickListener(filterButtonListener);
                                button.setBackgroundColor(Color.TRANSPARENT);

                                // try find the image, if not, using default image
                                String resource_name = filter_names[i] + "_filter_image";
                                // Looks up a drawable named after the effect plus "_filter_image"
                                // in the package from CameraSettings; getIdentifier returns 0 when
                                // no such drawable exists, which selects the default image.
                                int tex_id = getResources().getIdentifier(resource_name, "drawable", cs._package_name);
                                if (tex_id == 0) tex_id = R.drawable.default_filter_image;
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), tex_id);
                                // Keeps the image's aspect ratio at the fixed width: a 200x150
                                // bitmap gives 0.75, so at a width of 108 its height is 81.
                                float aspect_ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
                                int height =  (int)(buttonSize * aspect_ratio);
                                bitmap = Bitmap.createScaledBitmap(bitmap, buttonSize, height, false);
                                Drawable texture_drawable = new BitmapDrawable(getResources(), bitmap);
                                texture_drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                // Places the icon above the label; setBounds is needed because
                                // compound drawables are drawn within their bounds.
                                button.setCompoundDrawablesRelative(null, texture_drawable, null, null);

                                ll.addView(button);
                        }
                }


        }

        /**
         * Tracks device rotation into the helper's orientation code, which the picture callback
         * reads to rotate the saved photo.
         */
        private void setupOrientationEventListener() {
                orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
                        @Override
                        public void onOrientationChanged(int degrees) {
                                int orientation = CameraUtils.getOrientationFromDegree(degrees);
                                // Readings that map to UNKNOWN are ignored, so the last known
                                // orientation stays in place.
                                if(orientation != CameraSettings.UNKNOWN){
                                        // The first known reading is only recorded; later readings
                                        // call orientationChanged only when the code really
                                        // changes, and that call gets the old code before the new
                                        // one is stored.
                                        if(cameraHelper.getCurrentOrientation() == CameraSettings.UNKNOWN) {
                                                cameraHelper.setCurrentOrientation(orientation);
                                        } else if(cameraHelper.getCurrentOrientation() != orientation){
                                                orientationChanged(cameraHelper.getCurrentOrientation(), orientation);
                                                cameraHelper.setCurrentOrientation(orientation);
                                        }
                                }
                        }
                };
                // Resetting to UNKNOWN means the first reading after enabling is taken as the
                // starting orientation.
                cameraHelper.setCurrentOrientation(CameraSettings.UNKNOWN);
                if(orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
                        orientationEventListener.enable();
                } else {
                        Log.d("CameraDBG", "Cannot detect orientation change");
                }
        }

        /**
         * Converts the target orientation code to degrees: PORTRAIT gives -90, LANDSCAPE_RIGHT
         * 180, upside-down portrait 90 and LANDSCAPE_LEFT 0; any other code leaves 0. The original
         * orientation is not used.
         */
        private void orientationChanged(int originalOrientation, int targetOrientation){
                int rotation = 0;
                // map the orientation code to a rotation in degrees
                switch (targetOrientation) {
                        case CameraSettings.PORTRAIT:
                                rotation = -90;
                                break;
                        case CameraSettings.LANDSCAPE_RIGHT:
                                rotation = 180;
                                break;
                        case CameraSettings.PROTRAIT_UPSIDEDOWN:
                                rotation = 90;
                                break;
                        case CameraSettings.LANDSCAPE_LEFT:
                                rotation = 0;
                                break;
                }
                currentRotation = rotation;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only a CAMERA_OK result from the editor closes the camera screen; any other
                // result returns the user to the camera.
                if ((requestCode == OrirequestCode) && (resultCode == CameraSettings.CAMERA_OK))
                {
                        finish();
                }

        }

        @Override
        public void onResume() {
                super.onResume();
                // The helper reopens the back camera here if onPause released it, which is why the
                // front-camera flag and the flash icon are reset below.
                cameraHelper.onResume();
                if(orientationEventListener != null && orientationEventListener.canDetectOrientation()) orientationEventListener.enable();

                // A freshly configured camera starts with flash off, so the flash icon is reset to
                // match.
                CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.flash_off, -1);

                // Restore current settings
                isFrontCameraSelected = false;
                // Collapses the flash menu if it was left open; switchFlash flips the flag and
                // updates the icon.
                if (!isFlashButtonHidden) { switchFlash(null);}
                btnSwitchFlash.clearAnimation();
                btnSwitchFlash.setVisibility(View.VISIBLE);
                if(orientationEventListener != null && orientationEventListener.canDetectOrientation()) orientationEventListener.enable();
        }

        @Override
        public void onPause() {
                super.onPause();

                // when on Pause, release camera in order to be used from other
                // applications
                if(orientationEventListener != null) orientationEventListener.disable();
                // Disables the listener before the helper releases the camera, so no orientation
                // update arrives while the camera is released.
                cameraHelper.onPause();
        }

        public void takeAPhoto(View view) {

                Log.d("CameraActivity", "takeAPhoto start");

                // disable orientation event listener while taking photo
                if(orientationEventListener != null) orientationEventListener.disable();
                // Orientation tracking stays off during capture so the orientation code read by
                // the picture callback cannot change; onResume turns it back on after returning
                // from the editor.
                cameraHelper.take();
        }

        public void goToEditorActivity() {
                Log.d("CameraDBG", "go to editor activityWithPhoto.");

                Intent intent = new Intent();

                CameraSettings settings = CameraSettings.getCameraSettings();
                // Names the editor by class name inside the package from CameraSettings, and
                // starts it for a result so onActivityResult can close this screen.
                intent.setClassName(settings._package_name, getString(R.string.editor_activity_name));
                startActivityForResult(intent,OrirequestCode);
        }

        public void backToMainActivity(View view) {
                finish();
        }

        /**
         * True while the front camera is open; switchCamera flips it after every switch request.
         */
        private boolean isFrontCameraSelected;

        public void switchCamera(View view) {
                if (cameraHelper.findBackFacingCamera() == -1) {
                        Toast.makeText(this, "Sorry, your phone has only one camera!", Toast.LENGTH_LONG).show();
                } else {
                        // closes the current camera, choose other camera and re-open
                        if (isFrontCameraSelected) {
                                // Going from front to back: the flash menu is forced closed and
                                // the flash switch button shown again.
                                isFlashButtonHidden = true;
                                showFlashButtons();
                                btnSwitchFlash.clearAnimation();
                                btnSwitchFlash.setVisibility(View.VISIBLE);
                        } else {
                                // Going from back to front: any open flash menu is collapsed
                                // first, then the flash switch button is hidden.
                                if (!isFlashButtonHidden) { switchFlash(null);}
                                btnSwitchFlash.clearAnimation();
                                btnSwitchFlash.setVisibility(View.INVISIBLE);
                        }
                        // Receives the value from before the switch, so true asks the helper for
                        // the back camera and false for the front one.
                        cameraHelper.switchCamera(isFrontCameraSelected);
                        isFrontCameraSelected = isFrontCameraSelected? false : true;

                }
        }

        /**
         * Shows the three flash mode buttons or hides them together, according to
         * isFlashButtonHidden.
         */
        public void showFlashButtons() {
                btnFlashON.clearAnimation();
                btnFlashON.setVisibility(isFlashButtonHidden? View.INVISIBLE : View.VISIBLE);
                btnFlashOFF.clearAnimation();
                btnFlashOFF.setVisibility(isFlashButtonHidden? View.INVISIBLE : View.VISIBLE);
                btnFlashAUTO.clearAnimation();
                btnFlashAUTO.setVisibility(isFlashButtonHidden? View.INVISIBLE : View.VISIBLE);
        }

        public void switchFlash(View view) {
                isFlashButtonHidden = !isFlashButtonHidden;

                showFlashButtons();

                // An open menu turns the switch button into a circle with an arrow; a closed one
                // shows the icon for the camera's current flash mode.
                if (!isFlashButtonHidden) {
                        CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.snap_circle, R.drawable.flash_arrow);
                } else {
                        // A flash mode other than on, off or auto, including null, leaves the icon
                        // as it was.
                        if (Camera.Parameters.FLASH_MODE_ON.equals(cameraHelper.currentCamera.getParameters().getFlashMode())) {
                                CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.flash_on, -1);
                        }
                        else if (Camera.Parameters.FLASH_MODE_OFF.equals(cameraHelper.currentCamera.getParameters().getFlashMode())) {
                                CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.flash_off, -1);
                        }
                        else if (Camera.Parameters.FLASH_MODE_AUTO.equals(cameraHelper.currentCamera.getParameters().getFlashMode())) {
                                CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.flash_auto, -1);
                        }
                }
        }

        /**
         * Applies the mode through the helper, which ignores modes the camera does not support,
         * then shows its icon and closes the menu; OFF and AUTO below follow the same steps.
         */
        public void setFlashON(View view) {
                cameraHelper.setFlashMode(Camera.Parameters.FLASH_MODE_ON);

                CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.flash_on, -1);

                isFlashButtonHidden = true;
                showFlashButtons();
        }

        public void setFlashOFF(View view) {
                cameraHelper.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.flash_off, -1);

                isFlashButtonHidden = true;
                showFlashButtons();
        }

        public void setFlashAUTO(View view) {
                cameraHelper.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                CameraUtils.setButtonImage(btnSwitchFlash, R.drawable.flash_auto, -1);

                isFlashButtonHidden = true;
                showFlashButtons();
        }

        /**
         * Flips the filter panel between visible and invisible; the panel keeps its layout space
         * either way.
         */
        public void toggleFilters(View view) {
                if (filterScrollView.getVisibility() == View.VISIBLE) {
                        filterScrollView.setVisibility(View.INVISIBLE);
                }else {
                        filterScrollView.setVisibility(View.VISIBLE);
                }
        }

        /**
         * Field initializers run before onCreate, so this listener exists when setupFilterButtons
         * attaches it; the button tag holds the effect name.
         */
        private View.OnClickListener filterButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                        Log.d("CameraDBG", "Select Filter: " + v.getTag());
                        cameraHelper.setFilter((String)v.getTag());
                }
        };

}
