/*
 * Draws a bitmap scaled to fit the view and centered, dims everything outside a crop rectangle
 * kept in bitmap pixels, and lets a drag move that rectangle inside the bitmap. Setting a bitmap
 * or an aspect ratio recenters the rectangle at the largest size the ratio allows. onDraw records
 * the scale that onTouchEvent uses to turn finger movement into bitmap pixels, and getCroppedImage
 * cuts out the rectangle as it stands. Touches are ignored until a bitmap is set and a first draw
 * has computed that scale.
 */
package dk.prirebex.ui.widget.views.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap whole with a crop window of a fixed aspect ratio, as large as the bitmap allows;
 * dragging moves the window.
 */
public class CropImageView extends View {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    public static class CropResult {
        private final Uri mUri;
        private final Exception mError;

        protected CropResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The crop window, in bitmap pixels */
    private final Rect mCrop = new Rect();
    private Bitmap mBitmap;
    private Guidelines mGuidelines;
    private int mAspectX = 1;
    private int mAspectY = 1;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; ON_TOUCH guidelines are drawn only
     * while it holds.
     */
    private boolean mTouching;
    private float mLastX;
    private float mLastY;
    /** Bitmap to view scale of the last draw */
    private float mScale;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGuidelines(Guidelines guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    public void setAspectRatio(int x, int y) {
        mAspectX = x;
        mAspectY = y;
        resetCrop();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetCrop();
    }

    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 degree turn swaps width and height, and setImageBitmap then recenters the window,
        // so any earlier drag is lost.
        setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
    }

    public Bitmap getCroppedImage() {
        // Needs a bitmap; the window always lies inside it because resetCrop centers it and every
        // move is clamped.
        return Bitmap.createBitmap(mBitmap, mCrop.left, mCrop.top, mCrop.width(), mCrop.height());
    }

    private void resetCrop() {
        if (mBitmap != null) {
            // The width is limited by the bitmap's width or by its height times the ratio,
            // whichever is smaller. A 400 by 300 bitmap at 1:1 gives width min(400, 300) = 300,
            // height 300, left (400 - 300) / 2 = 50 and top 0.
            int width = Math.min(mBitmap.getWidth(), mBitmap.getHeight() * mAspectX / mAspectY);
            int height = width * mAspectY / mAspectX;
            mCrop.left = (mBitmap.getWidth() - width) / 2;
            mCrop.top = (mBitmap.getHeight() - height) / 2;
            mCrop.right = mCrop.left + width;
            mCrop.bottom = mCrop.top + height;
        }
        // Invalidates even without a bitmap, so the ratio can be set before the image.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) return;
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // Fits the whole bitmap: in a 1080 by 1920 view, a 400 by 300 bitmap scales by min(2.7,
        // 6.4) = 2.7 and is shifted down by (1920 - 810) / 2 = 555.
        mScale = Math.min((float) getWidth() / width, (float) getHeight() / height);
        canvas.save();
        canvas.translate((getWidth() - width * mScale) / 2, (getHeight() - height * mScale) / 2);
        canvas.scale(mScale, mScale);
        canvas.drawBitmap(mBitmap, 0, 0, null);

        // Dims what lies outside the window
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        // Four bands, above, below, left and right of the window, cover the outside without
        // overlapping, so the dimming is even.
        canvas.drawRect(0, 0, width, mCrop.top, mPaint);
        canvas.drawRect(0, mCrop.bottom, width, height, mPaint);
        canvas.drawRect(0, mCrop.top, mCrop.left, mCrop.bottom, mPaint);
        canvas.drawRect(mCrop.right, mCrop.top, width, mCrop.bottom, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        // Dividing by the scale keeps the outline 3 view pixels wide after canvas.scale.
        mPaint.setStrokeWidth(3 / mScale);
        canvas.drawRect(mCrop, mPaint);
        // && binds tighter than ||, so ON always draws the thirds and ON_TOUCH draws them only
        // during a touch.
        if (mGuidelines == Guidelines.ON || mGuidelines == Guidelines.ON_TOUCH && mTouching) {
            mPaint.setStrokeWidth(1 / mScale);
            for (int i = 1; i < 3; i++) {
                float x = mCrop.left + mCrop.width() * i / 3f;
                float y = mCrop.top + mCrop.height() * i / 3f;
                canvas.drawLine(x, mCrop.top, x, mCrop.bottom, mPaint);
                canvas.drawLine(mCrop.left, y, mCrop.right, y, mPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mScale stays 0 until the first onDraw, and the move math divides by it.
        if (mBitmap == null || mScale == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by whole bitmap pixels and keeps the remainder for the next move
                int dx = Math.round((event.getX() - mLastX) / mScale);
                int dy = Math.round((event.getY() - mLastY) / mScale);
                // Moving the anchor by the pixels actually applied carries the rounding remainder
                // forward: at scale 2.7, a 10 pixel move rounds to 4 bitmap pixels, the anchor
                // advances 10.8, and the next move starts 0.8 behind the finger.
                mLastX += dx * mScale;
                mLastY += dy * mScale;
                // Clamps the offset so the window stays inside the bitmap: with left 50 and right
                // 350 in a 400 wide bitmap, dx 80 becomes min(80, 50) = 50 and the window ends at
                // 400.
                mCrop.offset(Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right)),
                        Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                break;
        }
        invalidate();
        return true;
    }
}
