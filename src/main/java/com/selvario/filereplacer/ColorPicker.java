/*
 * Builds and shows a dialog where the user picks a color with a saturation/value square drawn by a
 * custom view, a hue slider from 0 to 360 and a hex text field, then passes the result to a
 * callback as an uppercase "#RRGGBB" string. All three inputs share one HSV state, held in the
 * panel's hue, sat and val fields. Slider and panel changes go through a shared sync step that
 * recolors the preview dot and rewrites the hex field. Hex text the user types that parses is
 * pushed back into the slider and panel, and a one-element flag stops the field's own rewrite from
 * being parsed again.
 */
package com.selvario.filereplacer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * 自绘调色盘：饱和度/明度面板 + 色相滑块 + HEX 输入 + 实时预览。
 */
public final class ColorPicker {

    /**
     * Receives the chosen color as "#" plus six uppercase hex digits, with any alpha dropped.
     */
    public interface OnPickListener {
        void onPick(String hex);
    }

    public static void show(Context ctx, int initial, OnPickListener listener) {
        final float[] hsv = new float[3];
        // OR-ing in 0xFF000000 forces full alpha before conversion, so an initial value passed
        // without alpha, such as 0x3366CC, is treated as opaque.
        Color.colorToHSV(0xFF000000 | initial, hsv);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(ctx, 20);
        root.setPadding(p, dp(ctx, 12), p, 0);

        // 预览色 + HEX
        final GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(initial);
        LinearLayout previewRow = new LinearLayout(ctx);
        previewRow.setOrientation(LinearLayout.HORIZONTAL);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        View dotView = new View(ctx);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(ctx, 34), dp(ctx, 34));
        dlp.rightMargin = dp(ctx, 12);
        dotView.setLayoutParams(dlp);
        dotView.setBackground(dot);
        previewRow.addView(dotView);
        final EditText etHex = new EditText(ctx);
        etHex.setText(toHex(initial));
        etHex.setTextSize(14);
        etHex.setSingleLine(true);
        etHex.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        previewRow.addView(etHex);
        root.addView(previewRow);

        // 饱和度/明度面板
        final SatValPanel panel = new SatValPanel(ctx);
        panel.setHue(hsv[0]);
        panel.setSatVal(hsv[1], hsv[2]);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 180));
        plp.topMargin = dp(ctx, 12);
        panel.setLayoutParams(plp);
        root.addView(panel);

        // 色相滑块
        final SeekBar hueBar = new SeekBar(ctx);
        hueBar.setMax(360);
        // The hue is truncated to an int for the slider, so 210.7 shows as 210, while the panel
        // keeps the exact float.
        hueBar.setProgress((int) hsv[0]);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = dp(ctx, 10);
        hueBar.setLayoutParams(hlp);
        root.addView(hueBar);

        // 实时预览同步函数
        final boolean[] syncing = new boolean[] { false };
        // Reads the color from the panel's fields, so setHue or setSatVal must already have run.
        // The flag is set around setText so that afterTextChanged returns early instead of
        // re-parsing the text it just wrote.
        Runnable sync = () -> {
            int c = Color.HSVToColor(new float[]{panel.hue, panel.sat, panel.val});
            dot.setColor(c);
            syncing[0] = true;
            etHex.setText(toHex(c));
            syncing[0] = false;
        };
        hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 代码里设置进度时（来自 HEX 输入）不回写输入框
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { if (!fromUser) return; panel.setHue(progress); sync.run(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        panel.setOnChangeListener(() -> sync.run());
        etHex.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (syncing[0]) return;
                try {
                    // parseColor throws on text it cannot read, such as a partly typed "#12". Each
                    // such keystroke is ignored, and the other controls keep their values until
                    // the text parses again.
                    int col = Color.parseColor(s.toString().trim());
                    dot.setColor(col);
                    float[] h = new float[3];
                    Color.colorToHSV(col, h);
                    hueBar.setProgress((int) h[0]);
                    panel.setHue(h[0]);
                    panel.setSatVal(h[1], h[2]);
                } catch (Exception ignored) {}
            }
        });

        new AlertDialog.Builder(ctx)
                .setTitle("选择颜色")
                .setView(root)
                .setPositiveButton("确定", (d, w) -> {
                    int chosen;
                    // The OK button prefers the hex text and falls back to the panel's HSV only
                    // when the text does not parse; toHex then drops any alpha either may carry.
                    try { chosen = Color.parseColor(etHex.getText().toString().trim()); }
                    catch (Exception e) { chosen = Color.HSVToColor(new float[]{panel.hue, panel.sat, panel.val}); }
                    listener.onPick(toHex(chosen));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static String toHex(int c) {
        // Masking to the low 24 bits drops alpha, so 0xFF3366CC becomes "#3366CC"; %06X pads with
        // zeros, so 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & c);
    }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels, rounded to the nearest pixel: 34 dp at density 2.75 is 93.5, and
        // adding 0.5 gives 94.0, which truncates to 94.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /* ---------- SatVal 面板 ---------- */
    private static class SatValPanel extends View {
        interface OnChangeListener { void onChange(); }
        private OnChangeListener listener;
        /**
         * Hue is in degrees and sat and val run from 0 to 1. show() and the sync step read these
         * fields directly; the defaults hold only until setHue and setSatVal are called.
         */
        float hue = 200f, sat = 1f, val = 1f;
        private Paint fillPaint = new Paint();
        private Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SatValPanel(Context ctx) { super(ctx); }
        void setOnChangeListener(OnChangeListener l) { listener = l; }
        void setHue(float h) { hue = h; invalidate(); }
        /**
         * Clamps both values to 0..1 so the selector circle stays inside the panel.
         */
        void setSatVal(float s, float v) { sat = Math.max(0, Math.min(1, s)); val = Math.max(0, Math.min(1, v)); invalidate(); }

        /**
         * Paints three layers: the pure hue, then white fading to transparent from left to right,
         * so saturation rises to the right, then transparent to black from top to bottom, so value
         * falls downward.
         */
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            fillPaint.setShader(null);
            fillPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
            canvas.drawRect(0, 0, w, h, fillPaint);
            fillPaint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, fillPaint);
            fillPaint.setShader(new LinearGradient(0, 0, 0, h, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, fillPaint);
            fillPaint.setShader(null);
            // Mirrors the touch mapping: sat 0.5 and val 0.25 on a 400x200 view place the selector
            // at (200, 150).
            float cx = sat * w, cy = (1f - val) * h;
            selPaint.setStyle(Paint.Style.STROKE);
            selPaint.setStrokeWidth(dp(getContext(), 3));
            selPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, dp(getContext(), 9), selPaint);
            selPaint.setColor(0x88000000);
            canvas.drawCircle(cx, cy, dp(getContext(), 6), selPaint);
        }

        /**
         * Clamps the touch to the view's bounds, so dragging past an edge pins sat or val at 0 or
         * 1. The listener fires on every event of the gesture, and returning true keeps the move
         * events coming.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return true;
            float x = Math.max(0, Math.min(e.getX(), w));
            float y = Math.max(0, Math.min(e.getY(), h));
            sat = x / w; val = 1f - y / h; invalidate();
            if (listener != null) listener.onChange();
            return true;
        }
    }

}
