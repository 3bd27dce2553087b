/*
 * Draws an arrow pointer over the player and holds the position of its tip, which PlayerActivity
 * moves with D-pad keys and reads back to place synthetic taps. The view is neither focusable nor
 * clickable, so it never takes focus or touches from the WebView beneath it. nearTop and
 * nearBottom tell the caller when to scroll the page instead of moving the arrow.
 */
package com.bravavex.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayerCursorView extends View {
    /**
     * Tip position used until center runs after layout.
     */
    private float x = 300, y = 220;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PlayerCursorView(Context c) { super(c); init(); }
    public PlayerCursorView(Context c, AttributeSet a) { super(c, a); init(); }
    public PlayerCursorView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    private void init() {
        setFocusable(false);
        setClickable(false);
        fill.setColor(Color.WHITE);
        fill.setStyle(Paint.Style.FILL);
        edge.setColor(Color.BLACK);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(3f);
        dot.setColor(0xFFFF3045);
        dot.setStyle(Paint.Style.FILL);
    }

    public void move(float dx, float dy) {
        // Does nothing before layout, when the size is still zero.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        // The clamp keeps the whole arrow on screen, since the shape reaches 33 px right and 39 px
        // down from the tip. Example: on a 1920x1080 view, x stays within 12..1885 and y within
        // 12..1035.
        x = Math.max(12, Math.min(getWidth() - 35, x + dx));
        y = Math.max(12, Math.min(getHeight() - 45, y + dy));
        invalidate();
    }

    public void center() {
        if (getWidth() <= 0 || getHeight() <= 0) return;
        x = Math.max(12, getWidth() / 2f);
        y = Math.max(12, getHeight() / 2f);
        invalidate();
    }

    public float cx() { return x; }
    public float cy() { return y; }
    public boolean nearTop() { return y < 85; }
    public boolean nearBottom() { return getHeight() > 0 && y > getHeight() - 95; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path p = new Path();
        p.moveTo(x, y);
        p.lineTo(x + 5, y + 31);
        p.lineTo(x + 13, y + 23);
        p.lineTo(x + 22, y + 39);
        p.lineTo(x + 30, y + 35);
        p.lineTo(x + 21, y + 19);
        p.lineTo(x + 33, y + 18);
        p.close();
        // The edge is drawn before the fill, so only the outer half of the 3 px stroke stays
        // visible around the white arrow.
        canvas.drawPath(p, edge);
        canvas.drawPath(p, fill);
        canvas.drawCircle(x, y, 5, dot);
    }
}
