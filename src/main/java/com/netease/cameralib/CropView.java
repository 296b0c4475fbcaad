/*
 * Shows a photo scaled to fit the view and lets the user pick a square part of it, then cuts that
 * part from the full-resolution bitmap. The host sets the view size and the original bitmap, then
 * calls prepareImage. That call rotates and scales the photo, records the scale and, through
 * setImageBitmap, works out the on-screen image bounds and a centred starting square. One-finger
 * drags move the square, pinches resize it and a double tap grows it to the largest size that
 * fits; each keeps the square inside the image bounds and redraws. In auto-aspect mode no crop
 * state is created, so the square, mask and gestures are skipped and getCroppedImage uses the
 * whole bitmap.
 */
package com.netease.cameralib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.netease.filter.BitmapFilter;
import com.netease.my.R;

public class CropView extends ImageView {
    private Bitmap oriBitmap;
    /**
     * Displayed pixels per original pixel, set in prepareImage; getCroppedImage divides by it to
     * map the square back onto the full-resolution bitmap.
     */
    private double scale;
    /**
     * Filter for the output image; getCroppedImage applies it only when it is above zero.
     */
    private int filterId;

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private Paint maskPaint;
    private Paint imagePaint;
    private Paint gridPaint;
    private Matrix mat;

    /**
     * Square corners and view centre, in view pixels. -1 means not yet placed. They stay null in
     * auto-aspect mode, and the drawing and touch code test for that.
     */
    private Point leftTop;
    private Point rightBottom;
    private Point center;
    /**
     * Smallest side a pinch may shrink the square to, in view pixels.
     */
    private int minimalSize;

    // initialize with real value after image is loaded
    private int imageLeft;
    private int imageRight;
    private int imageTop;
    private int imageBottom;
    private int imageScaledWidth;
    private int imageScaledHeight;

    private int viewWidth;
    private int viewHeight;

    /**
     * Rotation last passed to prepareImage, reused so that filtered and cropped output match the
     * orientation shown.
     */
    private int rotationDeg;

    public CropView(Context context) {
        super(context);
        initCropView(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCropView(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCropView(context);
    }

    /**
     * Creates the detectors, paints and -1 points only when auto-aspect is off; otherwise leftTop
     * stays null and the view acts as a plain image.
     */
    private void initCropView(Context context) {
        setBackgroundColor(Color.BLACK);
        CameraSettings cameraSettings = CameraSettings.getCameraSettings();
        boolean is_auto_aspect = cameraSettings.IsAutoAspect();

        if ( is_auto_aspect == false )
        {
            gestureDetector = new GestureDetector(context, new Gesture());
            scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGesture());

            mat = new Matrix();
            leftTop = new Point(-1, -1);
            rightBottom = new Point(-1, -1);
            center = new Point(-1, -1);

            maskPaint = new Paint();
            maskPaint.setColor(Color.LTGRAY);
            maskPaint.setAlpha(200);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setStrokeWidth(5);

            imagePaint = new Paint();
            imagePaint.setAlpha(255);
            imagePaint.setStyle(Paint.Style.FILL);

            gridPaint = new Paint();
            gridPaint.setARGB(255, 255, 0, 0);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(4);
        }
    }

    public void setupPoints() {
        if ( leftTop != null ) {
            // largest even square that fits the scaled image
            int initSize = Math.min(imageScaledWidth, imageScaledHeight);
            // Clearing the lowest bit makes the side even, so the centred square splits into equal
            // halves; for example 675 becomes 674.
            initSize = initSize & (~1);

            // Square and image are both centred on the view. For example, a 900x1600 view with a
            // 900x675 image gives a 674 square at (113, 463) to (787, 1137).
            leftTop.set((getWidth() - initSize) / 2, (getHeight() - initSize) / 2);
            rightBottom.set(leftTop.x + initSize, leftTop.y + initSize);
            center.set(getWidth() / 2, getHeight() / 2);

            // Halving an odd size with integer division drops a pixel. For example, 675 gives
            // image bounds 463..1137 around a centre of 800.
            imageLeft = center.x - imageScaledWidth / 2;
            imageRight = center.x + imageScaledWidth / 2;
            imageTop = center.y - imageScaledHeight / 2;
            imageBottom = center.y + imageScaledHeight / 2;
        }
    }

    /**
     * Needs viewWidth, viewHeight and oriBitmap set first. The rotated photo is scaled by the
     * smaller of the two view/image ratios so that it fits both ways; for example, a 4000x3000
     * photo in a 900x1600 area gives min(0.225, 0.533) = 0.225 and a 900x675 bitmap.
     */
    public void prepareImage(int deg) {
        rotationDeg = deg;

        Bitmap rotatedBitmap = CameraUtils.RotateBitmap(oriBitmap, deg);

        int imgWidth = rotatedBitmap.getWidth();
        int imgHeight = rotatedBitmap.getHeight();

        double ratioW = (double)viewWidth/(double)imgWidth;
        double ratioH = (double)viewHeight/(double)imgHeight;
        double scale = Math.min(ratioW, ratioH);

        // Must come before setImageBitmap, which reads the scale field to size minimalSize.
        setScale(scale);

        int scaledW = (int)Math.round(imgWidth*scale);
        int scaledH = (int)Math.round(imgHeight*scale);
        Log.d("CameraDBG", "Image: [" + imgWidth + "," + imgHeight + "] -> [" + scaledW + "," + scaledH + "]");
        Bitmap scaledPhoto = Bitmap.createScaledBitmap(rotatedBitmap, scaledW, scaledH, true);
        setImageBitmap(scaledPhoto);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // The minimal crop size resource is multiplied by the current scale to get view pixels.
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.minimal_crop_size, outValue, true);
        float preMinimalSize = outValue.getFloat();
        minimalSize = (int)(preMinimalSize * scale);

        // Displayed size is the drawable's intrinsic size times the image matrix scale, so it
        // follows however the ImageView fitted the bitmap.
        float[] f = new float[9];
        getImageMatrix().getValues(f);
        int oriWidth = this.getDrawable().getIntrinsicWidth();
        int oriHeight = this.getDrawable().getIntrinsicHeight();
        imageScaledWidth = Math.round(oriWidth * f[Matrix.MSCALE_X]);
        imageScaledHeight = Math.round(oriHeight * f[Matrix.MSCALE_Y]);

        // Placing the square here means every new image resets the crop.
        setupPoints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (leftTop != null) {
            if ( leftTop != null ) {
                // A negative corner means the square was never placed, or was placed before the
                // view had its size, so it is placed now.
                if ( leftTop.x < 0 || leftTop.y < 0 ) {
                    setupPoints();
                }
            }

            // The whole image is dimmed first, and the crop region is then redrawn undimmed on
            // top.
            if ( maskPaint != null )
                canvas.drawRect(imageLeft, imageTop, imageRight, imageBottom, maskPaint);

            // region to be cropped
            int imgLeft = leftTop.x - imageLeft;
            int imgTop = leftTop.y - imageTop;
            int imgRight = rightBottom.x - imageLeft;
            int imgBottom = rightBottom.y - imageTop;

            // Subtracting the image's top-left corner turns the square from view into bitmap
            // coordinates. It is cut from the displayed bitmap and drawn back at leftTop. If it
            // falls outside the bitmap, createBitmap throws and the frame ends without the grid.
            try {
                if ( imagePaint != null ) {
                    Bitmap croppedBtimap = Bitmap.createBitmap(((BitmapDrawable) this.getDrawable()).getBitmap(),
                            imgLeft, imgTop, (imgRight - imgLeft), (imgBottom - imgTop));

                    mat.setTranslate(leftTop.x, leftTop.y);

                    canvas.drawBitmap(croppedBtimap, mat, imagePaint);
                }
            }
            catch( Exception ex )
            {
                Log.d("CameraDBG", "Draw on crop view error.");
                ex.printStackTrace();
                return;
            }

            if ( gridPaint != null ) {
                float X1 = leftTop.x;
                float Y1 = leftTop.y;
                float X2 = rightBottom.x;
                float Y2 = rightBottom.y;
                float x = 0;
                float y = 0;
                float yDis = (Y2 - Y1) / 3;
                // Four lines per direction, at 0, 1/3, 2/3 and 3/3 of the side, give the border
                // plus a rule-of-thirds grid.
                for (int i = 0; i < 4; i++) {
                    canvas.drawLine(X1, Y1 + y, X2, Y1 + y, gridPaint);
                    y += yDis;
                }
                float xDis = (X2 - X1) / 3;
                for (int i = 0; i < 4; i++) {
                    canvas.drawLine(X1 + x, Y1, X1 + x, Y2, gridPaint);
                    x += xDis;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One pointer goes to the drag and tap detector, more go to the pinch detector. Returning
        // true keeps the later events of the gesture coming to this view.
        if( event.getPointerCount() == 1 && gestureDetector != null ) {
            gestureDetector.onTouchEvent(event);
        }
        else {
            if( scaleGestureDetector != null )
                scaleGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Allows a 10-pixel margin round the square so that drags starting on its edge still count;
     * returns false when there is no square.
     */
    private boolean isPointInSquare(PointF point) {
        boolean ret = true;
        if ( leftTop != null ) {
            int threshold = 10;
            if (point.x < leftTop.x - threshold) {
                ret = false;
            } else if (point.x > rightBottom.x + threshold) {
                ret = false;
            } else if (point.y < leftTop.y - threshold) {
                ret = false;
            } else if (point.y > rightBottom.y + threshold) {
                ret = false;
            }
        }
        else
            ret = false;

        return ret;
    }

    private boolean isPointInImage(PointF point) {
        if ( point.x < imageLeft ) {
            return false;
        } else if ( point.x > imageRight ) {
            return false;
        } else if ( point.y < imageTop ) {
            return false;
        } else if ( point.y > imageBottom ) {
            return false;
        }
        return true;
    }

    private class ScaleGesture extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            Log.d("CameraDBG", "Scale gesture detected: " + scale);

            float centerX = (leftTop.x + rightBottom.x) / 2.0f;
            float centerY = (leftTop.y + rightBottom.y) / 2.0f;

            float maxSize = Math.min(imageRight - imageLeft, imageBottom - imageTop);
            // Each side is scaled by the pinch factor and kept between minimalSize and the shorter
            // image side. Half the smaller side, floored, is the new half-size. For example, a 400
            // square with factor 2 on a 900x675 image becomes 675, half 337, so a 674 square.
            float squareWidth = (rightBottom.x - leftTop.x) * scale;
            squareWidth = Math.max(Math.min(squareWidth, maxSize), minimalSize);
            float squareHeight = (rightBottom.y - leftTop.y) * scale;
            squareHeight = Math.max(Math.min(squareHeight, maxSize), minimalSize);
            float squareSize = (float)Math.floor(Math.min(squareWidth, squareHeight) / 2.0f);

            // Move region back to image view if square to large now
            if (centerX - squareSize < imageLeft) {
                centerX = imageLeft + squareSize;
            } else if (centerX + squareSize > imageRight) {
                centerX = imageRight - squareSize;
            }
            if (centerY - squareSize < imageTop) {
                centerY = imageTop + squareSize;
            } else if (centerY + squareSize > imageBottom) {
                centerY = imageBottom - squareSize;
            }

            leftTop.set((int) (centerX - squareSize), (int) (centerY - squareSize));
            rightBottom.set((int) (centerX + squareSize), (int) (centerY + squareSize));
            invalidate();
            return true;
        }
    }

    class Gesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return false;
        }
        @Override
        public void onLongPress(MotionEvent ev) {
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Only a drag whose current point is on or near the square moves it.
            PointF point = new PointF(e2.getX(), e2.getY());

            if (isPointInSquare(point) == false) {
                return false;
            }

            // The half-size is reused, so the drag shifts the square without resizing it.
            float squareSize = (rightBottom.x - leftTop.x) / 2.0f;
            float centerX = (leftTop.x + rightBottom.x) / 2.0f;
            float centerY = (leftTop.y + rightBottom.y) / 2.0f;

            // dx and dy are the scroll distance since the last event, previous minus current, so
            // subtracting them makes the square follow the finger. The centre is then clamped to
            // keep the square inside the image.
            centerX -= dx;
            centerY -= dy;
            if ( centerX - squareSize < imageLeft ) {
                centerX = imageLeft + squareSize;
            }
            else if ( centerX + squareSize > imageRight ) {
                centerX = imageRight - squareSize;
            }

            if ( centerY - squareSize < imageTop ) {
                centerY = imageTop + squareSize;
            }
            else if ( centerY + squareSize > imageBottom ) {
                centerY = imageBottom - squareSize;
            }

            leftTop.set((int)(centerX - squareSize), (int)(centerY - squareSize));
            rightBottom.set((int)(centerX + squareSize), (int)(centerY + squareSize));

            invalidate();

            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Keeps the current centre but grows the square to the largest that fits, half the
            // shorter image side floored, then shifts it back inside the image.
            float centerX = (leftTop.x + rightBottom.x) / 2.0f;
            float centerY = (leftTop.y + rightBottom.y) / 2.0f;

            float squareSize = (float)Math.floor(Math.min(imageScaledWidth, imageScaledHeight) / 2.0f);

            // Move region back to image view if square to large now
            if (centerX - squareSize < imageLeft) {
                centerX = imageLeft + squareSize;
            } else if (centerX + squareSize > imageRight) {
                centerX = imageRight - squareSize;
            }
            if (centerY - squareSize < imageTop) {
                centerY = imageTop + squareSize;
            } else if (centerY + squareSize > imageBottom) {
                centerY = imageBottom - squareSize;
            }

            leftTop.set((int) (centerX - squareSize), (int) (centerY - squareSize));
            rightBottom.set((int) (centerX + squareSize), (int) (centerY + squareSize));
            invalidate();

            return super.onDoubleTap(e);
        }
    }

    public void applyFilter(int filterID) {
        filterId = filterID;

        // A photo that did not decode leaves nothing to filter.
        if ( oriBitmap == null ) {
            return;
        }
        // Filters a fresh rotated copy of oriBitmap scaled to the displayed size, so filters never
        // stack. Calling super.setImageBitmap leaves the crop square and minimalSize as they are.
        Bitmap filteredBtimap = Bitmap.createScaledBitmap(CameraUtils.RotateBitmap(oriBitmap, rotationDeg), imageScaledWidth, imageScaledHeight, true);
        filteredBtimap = BitmapFilter.changeStyle(filteredBtimap, filterID);
        super.setImageBitmap(filteredBtimap);
    }

    /**
     * Crops from the full-resolution oriBitmap, turned as prepareImage shows it, then resizes to
     * the configured photo size and filters. Returns null if oriBitmap was recycled. In
     * auto-aspect mode the whole bitmap is used.
     */
    public Bitmap getCroppedImage() {
        Bitmap scaledPhoto = null;
        if ( oriBitmap.isRecycled() == true ) {
            return null;
        }

        int x = 0;
        int y = 0;
        Bitmap rotatedBitmap = CameraUtils.RotateBitmap(oriBitmap, rotationDeg);
        int width = rotatedBitmap.getWidth();
        int height = rotatedBitmap.getHeight();

        CameraSettings cameraSettings = CameraSettings.getCameraSettings();
        boolean is_auto_aspect = cameraSettings.IsAutoAspect();
        if( is_auto_aspect == false ) {

            // The square's offset inside the displayed image, divided by scale, gives original
            // pixels. For example, leftTop.x 113 with centre 450 and width 900 gives 113 / 0.225 =
            // 502, and a 674 side gives 2995.
            x = (int) ((leftTop.x - center.x + imageScaledWidth / 2.0) / scale);
            y = (int) ((leftTop.y - center.y + imageScaledHeight / 2.0) / scale);
            width = (int) ((rightBottom.x - leftTop.x) / scale);
            height = (int) ((rightBottom.y - leftTop.y) / scale);
        }

        // The scaled size was rounded, so a square at the right or bottom edge can reach a pixel
        // or two past the bitmap.
        width = Math.min(width, rotatedBitmap.getWidth() - x);
        height = Math.min(height, rotatedBitmap.getHeight() - y);
        Bitmap croppedBtimap = Bitmap.createBitmap(rotatedBitmap, x, y, width, height);

        int photo_width = cameraSettings.GetPhotoWidth();
        int photo_height = cameraSettings.GetPhotoHeight();
        // In auto-aspect mode, a zero configured width is derived from the height; otherwise the
        // height is derived from the width, keeping the crop's aspect. For example, 4000x3000 with
        // width 1080 gives height 810.
        if( is_auto_aspect == true ) {
            float ori_aspect = (float)width/(float)height;
            if( photo_width == 0 ) {
                photo_width = (int) (photo_height * ori_aspect);
            }
            else {
                photo_height = (int) (photo_width / ori_aspect);
            }
        }
        scaledPhoto = Bitmap.createScaledBitmap(croppedBtimap, photo_width, photo_height, true);

        if ( filterId > 0 ) {
            scaledPhoto = BitmapFilter.changeStyle(scaledPhoto, filterId);
        }

        return scaledPhoto;
    }

    // Getters and setters
    public Bitmap getOriBitmap() {
        return oriBitmap;
    }

    /**
     * Must be set before prepareImage, and getCroppedImage and applyFilter read it later.
     */
    public void setOriBitmap(Bitmap oriBitmap) {
        this.oriBitmap = oriBitmap;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * The area prepareImage fits the photo into. It can differ from the view's measured size,
     * which setupPoints uses for centring.
     */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }
}
