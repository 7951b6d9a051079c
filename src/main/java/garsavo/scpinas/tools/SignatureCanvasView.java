/*
 * Records touch input as one Path that onDraw paints on screen and getBitmap renders onto a white
 * bitmap, both with the same Paint, so the exported image matches what was drawn. onTouchEvent
 * adds to the path and clears the empty flag, and clearCanvas resets both the path and the flag.
 */
package garsavo.scpinas.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad that records finger strokes as a signature.
 */
public class SignatureCanvasView extends View {

    /**
     * Used by getBitmap only while the view has not been laid out and reports a size of zero.
     */
    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 200;

    private Path path = new Path();
    private Paint paint = new Paint();
    /**
     * A down event alone leaves this true, but any move or up clears it, so even a tap (down, then
     * up) counts as a stroke; only clearCanvas sets it back to true.
     */
    private boolean empty = true;

    public SignatureCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Down only moves the pen, so separate strokes stay unconnected. Move and up draw a line
        // to the touch point. Other actions, such as cancel, return false and skip the redraw.
        // Returning true for down is what makes the view receive the move events that follow.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                empty = false;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * The strokes on a white background, at the view's size (or a small default before layout).
     */
    public Bitmap getBitmap() {
        // For example, before layout getWidth() and getHeight() are 0, so the bitmap is 400x200,
        // and strokes outside those bounds are clipped.
        int width = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
        int height = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    public void clearCanvas() {
        path.reset();
        empty = true;
        invalidate();
    }
}
