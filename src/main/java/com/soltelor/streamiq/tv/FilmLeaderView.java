package com.soltelor.streamiq.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/**
 * A film-leader countdown shown while a film starts: a strip of film with
 * sprocket holes, a sweeping hand over a grey frame, the seconds in the
 * middle and the title underneath.
 */
final class FilmLeaderView extends View {
    private int seconds = 60;
    private String title = "";
    /**
     * The sweep's angle is measured from when the view was created, not from the countdown value.
     */
    private final long born = System.currentTimeMillis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    FilmLeaderView(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
    }

    /** Sets the number shown and the film's title. */
    void set(int seconds, String title) {
        // The value is not range-checked; whatever int is given is drawn.
        this.seconds = seconds;
        this.title = title == null ? "" : title;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // ---- The strip ----------------------------------------------------
        float fh = h * 0.62f;
        // The strip is at most 62% of the width, and never wider than 1.45 times its height.
        float fw = Math.min(w * 0.62f, fh * 1.45f);
        float fx = (w - fw) / 2f;
        float fy = h * 0.12f;
        // Height of the sprocket band at the top and bottom.
        float sh = fh * 0.13f;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xFF111111);
        rect.set(fx, fy, fx + fw, fy + fh);
        canvas.drawRect(rect, paint);

        // Twelve sprocket holes on each edge, with thirteen equal gaps.
        paint.setColor(0xFFE8E8E8);
        // Holes are a twelfth of width/1.6. With fw = 1000 each hole is about 52 wide and each gap
        // about 29, which fills 625 + 375.
        float sprockW = fw / (1.6f * 12);
        float gap = (fw - 12 * sprockW) / 13;
        for (int i = 0; i < 12; i++) {
            float sx = fx + gap + i * (sprockW + gap);
            // Holes sit in the middle half of the sprocket band's height.
            rect.set(sx, fy + 0.25f * sh, sx + sprockW, fy + 0.75f * sh);
            canvas.drawRoundRect(rect, sprockW * 0.2f, sprockW * 0.2f, paint);
            rect.set(sx, fy + fh - 0.75f * sh, sx + sprockW, fy + fh - 0.25f * sh);
            canvas.drawRoundRect(rect, sprockW * 0.2f, sprockW * 0.2f, paint);
        }

        float ix = fx + 0.02f * fw;
        float iy = fy + sh;
        float iw = fx + fw * 0.98f - ix;
        float ih = (fy + fh - sh) - iy;
        float cx = ix + iw / 2f;
        float cy = iy + ih / 2f;

        // ---- The frame ----------------------------------------------------
        // Lit from above-left.
        paint.setShader(new RadialGradient(cx - iw * 0.15f, cy - ih * 0.2f, iw * 0.75f,
                0xFFBDBDBD, 0xFF6F6F6F, Shader.TileMode.CLAMP));
        rect.set(ix, iy, ix + iw, iy + ih);
        canvas.drawRect(rect, paint);
        paint.setShader(null);

        // ---- The sweep ----------------------------------------------------
        // One turn a second, clipped to the frame.
        float radius = ih * 0.42f;
        // The sweep goes from 0 to 360 degrees each second, independent of the number shown.
        float angle = (((System.currentTimeMillis() - born) % 1000L) / 1000f) * 360f;

        paint.setColor(0x30FFFFFF);
        // The arc's box is 2.2 radii across so the wedge reaches well past the rings. The clip
        // trims it to the frame.
        rect.set(cx - radius * 2.2f, cy - radius * 2.2f, cx + radius * 2.2f, cy + radius * 2.2f);
        canvas.save();
        canvas.clipRect(ix, iy, ix + iw, iy + ih);
        canvas.drawArc(rect, -90f, angle, true, paint);
        canvas.restore();

        // The cross-hairs through the middle of the frame.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF2A2A2A);
        paint.setStrokeWidth(Math.max(1.5f, h * 0.0025f));
        canvas.drawLine(ix, cy, ix + iw, cy, paint);
        canvas.drawLine(cx, iy, cx, iy + ih, paint);

        // Two rings around the number.
        paint.setColor(0xFFF2F2F2);
        paint.setStrokeWidth(Math.max(2f, h * 0.003f));
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.drawCircle(cx, cy, radius * 0.84f, paint);

        // The countdown, centred in the rings.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF111111);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        // Two-digit numbers use a smaller size so they stay inside the inner ring.
        paint.setTextSize(radius * (seconds >= 10 ? 1.05f : 1.35f));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
        // cy.
        canvas.drawText(String.valueOf(seconds), cx, cy - (fm.ascent + fm.descent) / 2f, paint);

        // The lines underneath.
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(h * 0.045f);
        String line = title.isEmpty() ? "Starting your film" : "Starting " + title;
        canvas.drawText(line, w / 2f, fy + fh + h * 0.09f, paint);
        paint.setColor(0xFFBBBBBB);
        paint.setTextSize(h * 0.028f);
        canvas.drawText("Big films can take up to a minute to start. Please wait.",
                w / 2f, fy + fh + h * 0.145f, paint);

        // Keep the sweep moving.
        postInvalidateOnAnimation();
    }
}
