// Stand-in for the library de.klimek.scanner (ZXingView), which no registry serves.
// The real view shows a camera preview and decodes codes from it. A camera device is not rebuilt
// here: this is a plain View that draws an empty viewfinder frame, keeps the decode callback and
// the scanning state that the app sets, and never decodes anything by itself.
package de.klimek.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScannerView extends View {
    private OnDecodedCallback onDecodedCallback;
    private boolean scanning = false;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
    }

    /** Sets the callback that receives each decoded code; null removes it. */
    public void setOnDecodedCallback(OnDecodedCallback callback) {
        onDecodedCallback = callback;
    }

    /** Starts scanning: the viewfinder frame is drawn while scanning. */
    public void startScanning() {
        scanning = true;
        invalidate();
    }

    /** Stops scanning and clears the viewfinder frame. */
    public void stopScanning() {
        scanning = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        scanning = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!scanning) return;
        // A centred square viewfinder, two thirds of the shorter side.
        float side = Math.min(getWidth(), getHeight()) * 2f / 3f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
