/*
 * Draws a round, focusable playback control entirely in onDraw. The circle, glyph and optional
 * caption depend on the current Icon, the television and primary flags, and whether the view is
 * pressed or focused. The constructor removes the stock Button look, and setIcon records the icon
 * and its content description. One Paint, Path and RectF are shared by onDraw and
 * drawCircularArrow, so each drawing step sets the style it relies on.
 */
package ru.melnora.tvprobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.Button;

/** Playback control drawn from vector paths. */
final class PlaybackControlButton extends Button {
    enum Icon { REWIND, PLAY, PAUSE, FORWARD, RELOAD, RETRY, PIP }

    private final boolean television;
    private final boolean primary;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();
    private Icon icon;

    PlaybackControlButton(Context context, Icon icon, boolean television, boolean primary) {
        super(context);
        this.television = television;
        this.primary = primary;
        // Clearing the background, state animator, elevation, padding and minimum sizes leaves the
        // whole look to onDraw, which never calls the superclass drawing.
        setBackgroundColor(Color.TRANSPARENT);
        setStateListAnimator(null);
        setElevation(0f);
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setFocusable(true);
        setText("");
        setIcon(icon);
    }

    void setIcon(Icon icon) {
        this.icon = icon;
        // Every Icon constant has a case, so the description is always replaced; the size does not
        // depend on the icon, so a redraw is enough and no layout is requested.
        switch (icon) {
            case PLAY: setContentDescription("Воспроизвести"); break;
            case PAUSE: setContentDescription("Пауза"); break;
            case REWIND: setContentDescription("Назад на 10 секунд"); break;
            case FORWARD: setContentDescription("Вперёд на 10 секунд"); break;
            case RELOAD: setContentDescription("Перезапустить плеер"); break;
            case RETRY: setContentDescription("Повторить воспроизведение"); break;
            case PIP: setContentDescription("Картинка в картинке"); break;
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        // Except for PIP, the circle sits a fixed distance from the top, leaving room below for
        // the RELOAD and RETRY caption; on a primary television control cy is 41dp and the radius
        // 32dp, so the circle spans 9dp to 73dp.
        float cy = icon == Icon.PIP ? getHeight() / 2f : dp(television ? 41 : 34);
        float baseRadius = dp(primary ? (television ? 32 : 28) : (television ? 26 : 23));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primary
                ? (isPressed() ? Color.rgb(225, 228, 235) : Color.rgb(248, 249, 252))
                : (isPressed() || isFocused() ? Color.argb(245, 49, 35, 46) : Color.argb(220, 20, 25, 34)));
        canvas.drawCircle(cx, cy, baseRadius, paint);

        // Focus takes precedence: a focused control gets a 3dp ring 4dp outside the fill, and only
        // unfocused secondary controls get the faint 1dp outline on the fill edge.
        if (isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(Color.rgb(255, 108, 137));
            canvas.drawCircle(cx, cy, baseRadius + dp(4), paint);
        } else if (!primary) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.argb(55, 255, 255, 255));
            canvas.drawCircle(cx, cy, baseRadius, paint);
        }

        paint.setColor(primary ? Color.rgb(17, 21, 30) : Color.rgb(248, 249, 252));
        paint.setStyle(Paint.Style.FILL);
        if (icon == Icon.PIP) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.8f));
            // The PIP outline is 28dp by 20dp around the center, with a filled 11dp by 7dp box
            // running right and down from the center.
            canvas.drawRoundRect(cx - dp(14), cy - dp(10), cx + dp(14), cy + dp(10), dp(2), dp(2), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(cx, cy, cx + dp(11), cy + dp(7), dp(1), dp(1), paint);
        } else if (icon == Icon.PLAY) {
            float unit = dp(television ? 11 : 9);
            path.reset();
            // With unit 11dp the vertices sit at x offsets -6.05, +11 and -6.05dp, so the centroid
            // lands about 0.37dp left of center.
            path.moveTo(cx - unit * 0.55f, cy - unit);
            path.lineTo(cx + unit, cy);
            path.lineTo(cx - unit * 0.55f, cy + unit);
            path.close();
            canvas.drawPath(path, paint);
        } else if (icon == Icon.PAUSE) {
            float barWidth = dp(television ? 5 : 4);
            float barHeight = dp(television ? 11 : 9);
            float gap = dp(3);
            canvas.drawRoundRect(cx - gap - barWidth, cy - barHeight, cx - gap, cy + barHeight, dp(1.4f), dp(1.4f), paint);
            canvas.drawRoundRect(cx + gap, cy - barHeight, cx + gap + barWidth, cy + barHeight, dp(1.4f), dp(1.4f), paint);
        } else {
            canvas.save();
            // REWIND, RELOAD and RETRY mirror the clockwise FORWARD arrow around the center; save
            // and restore keep the mirror off the "10" text drawn afterwards.
            if (icon != Icon.FORWARD) canvas.scale(-1f, 1f, cx, cy);
            drawCircularArrow(canvas, cx, cy, dp(television ? 14 : 12));
            canvas.restore();
            if (icon == Icon.REWIND || icon == Icon.FORWARD) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setTextSize(sp(television ? 13 : 11));
                // ascent is negative, so this moves the baseline down to center the text on cy;
                // for ascent -12 and descent 3 the baseline is cy + 4.5.
                float baseline = cy - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText("10", cx, baseline, paint);
            }
        }
        if (icon == Icon.RELOAD || icon == Icon.RETRY) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(205, 209, 219));
            paint.setTextSize(sp(television ? 12 : 10));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            String label = icon == Icon.RELOAD ? "Плеер" : "Повторить";
            // The caption baseline sits 16dp below the circle, for example 41 + 26 + 16 = 83dp
            // from the top on a secondary television control.
            canvas.drawText(label, cx, cy + baseRadius + dp(16), paint);
        }
    }

    private void drawCircularArrow(Canvas canvas, float cx, float cy, float radius) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.8f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Android measures angles clockwise from the positive x axis, so starting at 20 degrees
        // and sweeping 285 ends the arc at 305 degrees, where the head is placed.
        canvas.drawArc(arc, 20, 285, false, paint);

        double endAngle = Math.toRadians(305);
        float endX = cx + (float) Math.cos(endAngle) * radius;
        float endY = cy + (float) Math.sin(endAngle) * radius;
        // (-sin, cos) is the unit tangent pointing the way the arc was swept, and (cos, sin) is
        // the outward radial normal.
        float tangentX = -(float) Math.sin(endAngle);
        float tangentY = (float) Math.cos(endAngle);
        float normalX = (float) Math.cos(endAngle);
        float normalY = (float) Math.sin(endAngle);
        float headLength = dp(5);
        float headWidth = dp(3.5f);
        // The base points lie 5dp back along the tangent and 3.5dp either side along the normal;
        // stroking base1, tip, base2 without closing gives an open chevron whose tip is the arc's
        // end.
        float base1X = endX - tangentX * headLength + normalX * headWidth;
        float base1Y = endY - tangentY * headLength + normalY * headWidth;
        float base2X = endX - tangentX * headLength - normalX * headWidth;
        float base2Y = endY - tangentY * headLength - normalY * headWidth;

        path.reset();
        path.moveTo(base1X, base1Y);
        path.lineTo(endX, endY);
        path.lineTo(base2X, base2Y);
        canvas.drawPath(path, paint);
    }
}
