/*
 * Renders text, glow, grid, coin and badge graphics for a graph view into bitmaps and keeps them
 * so later frames reuse them instead of drawing again. Text bitmaps go into six size-bounded maps
 * keyed by the text plus an optional tag, glow bitmaps go into two unbounded maps keyed by alpha,
 * and the other graphics are held in single fields built on the first call. Those single-field
 * getters use their size arguments only on that first call, and the null* methods clear a field so
 * the next call rebuilds it at a new size. Several methods change the Paint passed in (its size,
 * color or shader), so callers share that state with this class.
 */
package com.dornevel.moneyrush.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No method is synchronized, and every cached bitmap and paint is built lazily on whichever thread
 * calls first.
 */
public class GraphDrawingCache {

    // Size-bounded caches that drop their oldest entry once full
    private LinkedHashMap<String, Bitmap> textsCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 20;
        }
    };

    private LinkedHashMap<String, Bitmap> timelineTextsCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 20;
        }
    };

    private LinkedHashMap<String, Bitmap> ratelineTextsCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 20;
        }
    };

    private LinkedHashMap<String, Bitmap> cvTextsCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 20;
        }
    };

    /**
     * Holds at most 10 entries, half the bound of the other text caches.
     */
    private LinkedHashMap<String, Bitmap> animatedTextsCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 10;
        }
    };

    private LinkedHashMap<String, Bitmap> strokeTextsCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 20;
        }
    };

    /**
     * Keyed by alpha with no size bound, so it holds one bitmap for each distinct alpha passed to
     * getGlow.
     */
    private HashMap<Integer, Bitmap> glowCache = new HashMap<>();

    /**
     * Same scheme as glowCache, but it is filled by getGlowBitmap.
     */
    private HashMap<Integer, Bitmap> glowBitmapCache = new HashMap<>();

    /**
     * The cache key is the text, or the text plus "_" plus the first tag, so "12:30" with tag "a"
     * is stored as "12:30_a" and any further tags are ignored. A hit returns the bitmap drawn with
     * whatever paint built it, so one key should always be used with the same paint.
     */
    public Bitmap getText(String text, Paint paint, String ...tag) {
        String hashTag = text;
        if (tag.length > 0) {
            hashTag += "_" + tag[0];
        }
        Bitmap bitmap;
        if (textsCache.containsKey(hashTag)) {
            bitmap = textsCache.get(hashTag);
        } else {
            // Width is the measured advance and height is the text size, both truncated to int.
            // Empty text measures 0 wide, which Bitmap.createBitmap rejects with an exception.
            bitmap = Bitmap.createBitmap((int) paint.measureText(text), (int) paint.getTextSize(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Ascent is negative, so its negation puts the baseline low enough that glyph tops start
            // at y = 0.
            canvas.drawText(text, 0, paint.ascent() * -1, paint);
            textsCache.put(hashTag, bitmap);
        }
        return bitmap;
    }

    // The last two characters are drawn larger and brighter than the rest
    public Bitmap getTimelineText(MainActivity main, String text, Paint paint, String ...tag) {
        String hashTag = text;
        if (tag.length > 0) {
            hashTag += "_" + tag[0];
        }
        Bitmap bitmap;
        if (timelineTextsCache.containsKey(hashTag)) {
            bitmap = timelineTextsCache.get(hashTag);
        } else {
            // The text needs at least 8 characters: characters 0–5 and 6–7 form the halves, so
            // "12:30:45" splits into "12:30:" and "45". Shorter text makes substring throw
            // StringIndexOutOfBoundsException.
            float originSize = paint.getTextSize();
            float zoomSize = paint.getTextSize() + main.dp2px(1);
            String firstHalf = text.substring(0, 6);
            String secondHalf = text.substring(6, 8);
            Rect firstBounds = new Rect();
            Rect secondBounds = new Rect();
            paint.getTextBounds(firstHalf, 0, firstHalf.length(), firstBounds);
            // The second half is measured at the enlarged size, and its bounds height becomes the
            // bitmap height at the next step.
            paint.setTextSize(zoomSize);
            paint.getTextBounds(secondHalf, 0, secondHalf.length(), secondBounds);
            paint.setTextSize(originSize);
            // Width adds dp2px(6) between the two halves' widths, while the second half is drawn
            // starting only dp2px(2) after the first half's width.
            bitmap = Bitmap.createBitmap(firstBounds.width() + main.dp2px(6) + secondBounds.width(), secondBounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paint.setColor(Color.parseColor("#4fffffff"));
            // Baseline y is h/2 - centerY + (h - boundsHeight)/2, which puts the bottoms of both
            // halves together. With h = 30 and first bounds top -20, bottom 0, y = 15 + 10 + 5 =
            // 30. The second half, bounds top -30, also gets 15 + 15 + 0 = 30.
            canvas.drawText(firstHalf, 0, bitmap.getHeight()/2 - firstBounds.exactCenterY() + (bitmap.getHeight() - firstBounds.height()) / 2, paint);
            paint.setTextSize(zoomSize);
            paint.setColor(Color.parseColor("#9fffffff"));
            canvas.drawText(secondHalf, firstBounds.width() + main.dp2px(2), bitmap.getHeight()/2 - secondBounds.exactCenterY() + (bitmap.getHeight() - secondBounds.height()) / 2, paint);
            // The original size is restored, but the color is left at #4fffffff whatever it was on
            // entry, so later uses of this paint draw in that color.
            paint.setTextSize(originSize);
            paint.setColor(Color.parseColor("#4fffffff"));
            timelineTextsCache.put(hashTag, bitmap);
        }
        return bitmap;
    }

    public Bitmap getRatelineText(MainActivity main, String text, Paint paint, String ...tag) {
        String hashTag = text;
        if (tag.length > 0) {
            hashTag += "_" + tag[0];
        }
        Bitmap bitmap;
        if (ratelineTextsCache.containsKey(hashTag)) {
            bitmap = ratelineTextsCache.get(hashTag);
        } else {
            float originSize = paint.getTextSize();
            float zoomSize = paint.getTextSize() + main.dp2px(4);
            // Splits 5 and 3 characters, so "1.234567" gives "1.234" and "567". The second half is
            // enlarged by dp2px(4), and the text needs at least 8 characters.
            String firstHalf = text.substring(0, 5);
            String secondHalf = text.substring(5, 8);
            Rect firstBounds = new Rect();
            Rect secondBounds = new Rect();
            paint.getTextBounds(firstHalf, 0, firstHalf.length(), firstBounds);
            paint.setTextSize(zoomSize);
            paint.getTextBounds(secondHalf, 0, secondHalf.length(), secondBounds);
            paint.setTextSize(originSize);
            // The dp2px(8) in the width leaves room past the dp2px(4) offset at which the second
            // half starts.
            bitmap = Bitmap.createBitmap(firstBounds.width() + main.dp2px(8) + secondBounds.width(), secondBounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paint.setColor(Color.parseColor("#4fffffff"));
            canvas.drawText(firstHalf, 0, bitmap.getHeight()/2 - firstBounds.exactCenterY() + (bitmap.getHeight() - firstBounds.height()) / 2, paint);
            paint.setTextSize(zoomSize);
            paint.setColor(Color.parseColor("#cfffffff"));
            canvas.drawText(secondHalf, firstBounds.width() + main.dp2px(4), bitmap.getHeight()/2 - secondBounds.exactCenterY() + (bitmap.getHeight() - secondBounds.height()) / 2, paint);
            paint.setTextSize(originSize);
            // Leaves the caller's paint at the dimmer first-half color rather than its entry
            // color.
            paint.setColor(Color.parseColor("#4fffffff"));
            ratelineTextsCache.put(hashTag, bitmap);
        }
        return bitmap;
    }

    public Bitmap getCvText(MainActivity main, String text, Paint paint, String ...tag) {
        String hashTag = text;
        if (tag.length > 0) {
            hashTag += "_" + tag[0];
        }
        Bitmap bitmap;
        if (cvTextsCache.containsKey(hashTag)) {
            bitmap = cvTextsCache.get(hashTag);
        } else {
            float originSize = paint.getTextSize();
            float zoomSize = paint.getTextSize() + main.dp2px(4);
            // Uses the same 5/3 split and layout as getRatelineText, but the halves are brighter:
            // #8fffffff first and full white second.
            String firstHalf = text.substring(0, 5);
            String secondHalf = text.substring(5, 8);
            Rect firstBounds = new Rect();
            Rect secondBounds = new Rect();
            paint.getTextBounds(firstHalf, 0, firstHalf.length(), firstBounds);
            paint.setTextSize(zoomSize);
            paint.getTextBounds(secondHalf, 0, secondHalf.length(), secondBounds);
            paint.setTextSize(originSize);
            bitmap = Bitmap.createBitmap(firstBounds.width() + main.dp2px(8) + secondBounds.width(), secondBounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paint.setColor(Color.parseColor("#8fffffff"));
            canvas.drawText(firstHalf, 0, bitmap.getHeight()/2 - firstBounds.exactCenterY() + (bitmap.getHeight() - firstBounds.height()) / 2, paint);
            paint.setTextSize(zoomSize);
            // Six hex digits parse as fully opaque white.
            paint.setColor(Color.parseColor("#ffffff"));
            canvas.drawText(secondHalf, firstBounds.width() + main.dp2px(4), bitmap.getHeight()/2 - secondBounds.exactCenterY() + (bitmap.getHeight() - secondBounds.height()) / 2, paint);
            paint.setTextSize(originSize);
            // Leaves the caller's paint at #8fffffff after the call.
            paint.setColor(Color.parseColor("#8fffffff"));
            cvTextsCache.put(hashTag, bitmap);
        }
        return bitmap;
    }

    public Bitmap getAnimatedText(Context context, String text, Paint paint, Paint strokePaint, String ...tag) {
        String hashTag = text;
        if (tag.length > 0) {
            hashTag += "_" + tag[0];
        }
        Bitmap bitmap;
        if (animatedTextsCache.containsKey(hashTag)) {
            bitmap = animatedTextsCache.get(hashTag);
        } else {
            Rect strokeBounds = new Rect();
            // Bounds from the stroke paint set the bitmap size, because the outline reaches past
            // the glyph shapes.
            strokePaint.getTextBounds(text, 0, text.length(), strokeBounds);
            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Adds one stroke width of margin on each side, both horizontally and vertically, so
            // the outline is not clipped at the edges.
            bitmap = Bitmap.createBitmap(strokeBounds.width() + (int)(strokePaint.getStrokeWidth() * 2),
                    strokeBounds.height() + (int)(strokePaint.getStrokeWidth() * 2), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Baseline is (H + strokeHeight - descent - strokeWidth) / 2. For stroke bounds height
            // 40 and stroke width 4, H = 48, so with descent 8 it is (48 + 40 - 8 - 4) / 2 = 38.
            canvas.drawText(text, strokePaint.getStrokeWidth(), (canvas.getHeight() + strokeBounds.height() - strokePaint.descent() - strokePaint.getStrokeWidth()) / 2, strokePaint);
            // The fill is drawn at the same x after the outline, so it sits on top of it and the
            // stroke shows only around the glyph edges.
            canvas.drawText(text, strokePaint.getStrokeWidth(), (canvas.getHeight() + textBounds.height() - paint.descent()) / 2, paint);
            animatedTextsCache.put(hashTag, bitmap);
        }
        return bitmap;
    }

    /**
     * Both paints copy typeface, bold flag and size from the paint passed on the call that creates
     * them, and they are never rebuilt, so later calls with a different size still use those first
     * settings.
     */
    private Paint strokePaint, strokeBigPaint;

    public Bitmap getStrokeText(Context context, String text, Paint paint, String ...tag) {
        String hashTag = text;
        if (tag.length > 0) {
            hashTag += "_" + tag[0];
        }
        Bitmap bitmap;
        if (strokeTextsCache.containsKey(hashTag)) {
            bitmap = strokeTextsCache.get(hashTag);
        } else {
            if (strokePaint == null) {
                strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                strokePaint.setTypeface(paint.getTypeface());
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(8);
                strokePaint.setFakeBoldText(paint.isFakeBoldText());
                strokePaint.setTextSize(paint.getTextSize());
                strokePaint.setColor(Color.WHITE);
            }

            // Created only on the first tagged call. It has the same settings as strokePaint, but
            // they are taken from the paint passed at that call, so tagged and untagged text can
            // differ in size.
            if (tag.length > 0 && strokeBigPaint == null) {
                strokeBigPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                strokeBigPaint.setTypeface(paint.getTypeface());
                strokeBigPaint.setStyle(Paint.Style.STROKE);
                strokeBigPaint.setStrokeWidth(8);
                strokeBigPaint.setFakeBoldText(paint.isFakeBoldText());
                strokeBigPaint.setTextSize(paint.getTextSize());
                strokeBigPaint.setColor(Color.WHITE);
            }

            Paint drawPaint = tag.length > 0 ? strokeBigPaint : strokePaint;
            // With the 8-px stroke, width grows by (int) 13.6 = 13 and height by (int) 9.6 = 9
            // beyond the measured text width and text size.
            bitmap = Bitmap.createBitmap((int) drawPaint.measureText(text) + (int)(drawPaint.getStrokeWidth() * 1.7f),
                    (int) drawPaint.getTextSize() + (int)(drawPaint.getStrokeWidth() * 1.2f), Bitmap.Config.ARGB_8888);
            // Built once, running from the first bitmap's bottom to its top. Bitmaps of other
            // heights built later reuse it with that first span, clamped outside it.
            if (textGradient == null) {
                textGradient = new LinearGradient(0, bitmap.getHeight(), 0, 0,
                        context.getResources().getColor(R.color.topbar_start_color),
                        Color.parseColor("#dfdf00"), Shader.TileMode.CLAMP);
            }
            // Sets the shader on the caller's paint and leaves it there after the call.
            paint.setShader(textGradient);
            Canvas canvas = new Canvas(bitmap);
            // The stroke goes first, shifted right by half its width so the left edge of the
            // outline fits. The fill is then drawn over it, and both use their own ascent as the
            // baseline.
            canvas.drawText(text, drawPaint.getStrokeWidth()/2, drawPaint.ascent() * -1, drawPaint);
            canvas.drawText(text, drawPaint.getStrokeWidth()/2, paint.ascent() * -1, paint);
            strokeTextsCache.put(hashTag, bitmap);
        }
        return bitmap;
    }

    private Bitmap timeBackground;
    private Paint timeBackgroundPaint;
    /**
     * The text comes from getText with no tag, so it shares that cache under the bare text key.
     * Each call returns a new, uncached bitmap.
     */
    public Bitmap getTime(String text, Paint paint) {
        Bitmap textBitmap = getText(text, paint);
        if (timeBackground == null) {
            // The rounded green background is sized once, from the first text plus 20 px each way,
            // and is reused as the base for every later text.
            timeBackground = Bitmap.createBitmap(textBitmap.getWidth() + 20, textBitmap.getHeight() + 20, Bitmap.Config.ARGB_8888);
            timeBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            timeBackgroundPaint.setColor(Color.parseColor("#00a700"));
            timeBackgroundPaint.setStyle(Paint.Style.FILL);
            Canvas timeBackgroundCanvas = new Canvas(timeBackground);
            RectF rectF = new RectF(0, 0, timeBackgroundCanvas.getWidth(), timeBackgroundCanvas.getHeight());
            timeBackgroundCanvas.drawRoundRect(rectF, 10, 10, timeBackgroundPaint);
        }
        // Drawing on a mutable copy keeps the stored background free of text for the next call.
        Bitmap temp = timeBackground.copy(Bitmap.Config.ARGB_8888, true);
        Canvas time = new Canvas(temp);
        // Offset 10 centres the text across the 20 extra pixels of width, and offset 6 leaves 6 px
        // above and 14 below.
        time.drawBitmap(textBitmap, 10, 6, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
        return temp;
    }

    private Paint glowPaint;

    public Bitmap getGlow(int alpha, MainActivity main) {
        Bitmap bitmap;
        if (glowCache.containsKey(alpha)) {
            bitmap = glowCache.get(alpha);
        } else {
            bitmap = Bitmap.createBitmap(main.dp2px(24), main.dp2px(24), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The radial shader is built once, centred on the first bitmap. Every glow bitmap has
            // the same 24-dp size, so it fits all of them.
            if (glowPaint == null) {
                glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                glowPaint.setColor(Color.WHITE);
                glowPaint.setStyle(Paint.Style.FILL);
                glowPaint.setAlpha(255);
                glowPaint.setShader(new RadialGradient(bitmap.getWidth()/2, bitmap.getHeight()/2, main.dp2px(12),
                        Color.parseColor("#cfffffff"), Color.parseColor("#00ffffff"), Shader.TileMode.CLAMP));
            }
            // The paint alpha scales the gradient's own alpha, so alpha 128 draws the #cf centre
            // at about half of its strength.
            glowPaint.setAlpha(alpha);
            canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, main.dp2px(12), glowPaint);
            glowCache.put(alpha, bitmap);
        }
        return bitmap;
    }

    private Bitmap glowBitmap;
    private Paint glowBitmapPaint;
    public Bitmap getGlowBitmap(int alpha, MainActivity main) {
        Bitmap bitmap;
        if (glowBitmapCache.containsKey(alpha)) {
            bitmap = glowBitmapCache.get(alpha);
        } else {
            if (glowBitmap == null) {
                // Decodes once and then replaces the field with a 20-dp square scaled copy, which
                // all later alphas draw from.
                glowBitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.coin_highlight);
                glowBitmap = Bitmap.createScaledBitmap(glowBitmap, main.dp2px(20), main.dp2px(20), true);
                glowBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            }
            bitmap = Bitmap.createBitmap(glowBitmap.getWidth(), glowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Each alpha gets its own faded copy of the shared highlight, stored under that alpha.
            glowBitmapPaint.setAlpha(alpha);
            canvas.drawBitmap(glowBitmap, 0, 0, glowBitmapPaint);
            glowBitmapCache.put(alpha, bitmap);
        }
        return bitmap;
    }

    private Paint expirationPaint;
    private Bitmap expirationLine;

    /**
     * Height is used only when the bitmap is built; later calls return it unchanged until
     * nullExpirationLine clears it.
     */
    public Bitmap getExpirationLine(int height, MainActivity main) {
        if (this.expirationLine != null) {
            return  this.expirationLine;
        } else {
            if (expirationPaint == null) {
                expirationPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                expirationPaint.setStyle(Paint.Style.STROKE);
                expirationPaint.setColor(Color.parseColor("#afffffff"));
                expirationPaint.setStrokeWidth(4);
            }
            Bitmap bitmap = Bitmap.createBitmap(4, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The line is split into two segments with a gap in between. For height 300 and dp2px
            // values of 40 and 8, the segments cover 0–260 and 292–300.
            canvas.drawLine(0, 0, canvas.getWidth(), canvas.getHeight() - main.dp2px(20), expirationPaint);
            canvas.drawLine(0, canvas.getHeight() - main.dp2px(4), canvas.getWidth(), canvas.getHeight(), expirationPaint);
            this.expirationLine = bitmap;
        }
        return this.expirationLine;
    }

    /**
     * Makes the next getExpirationLine call rebuild the line at the height it passes.
     */
    public void nullExpirationLine() {
        this.expirationLine = null;
    }

    public Paint expirationTitlePaint;
    public Bitmap expirationTitle;
    public Bitmap purchaseTitle;

    /**
     * Shared by both title getters, and created only once. The shadow sits 1 px above the text
     * with a 1-px blur.
     */
    public void initExpirationPaint(MainActivity main) {
        if (expirationTitlePaint == null) {
            expirationTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            expirationTitlePaint.setTextSize(main.dp2px(10));
            expirationTitlePaint.setColor(Color.parseColor("#ffffff"));
            expirationTitlePaint.setShadowLayer(1.0f, 0.0f, -1.0f, Color.parseColor("#4f000000"));
        }
    }

    /**
     * Text is used only on the first call; afterwards the stored bitmap is returned whatever text
     * is passed, and no method here clears it.
     */
    public Bitmap getExpirationTitle(String text, MainActivity main) {
        if (this.expirationTitle != null) {
            return  this.expirationTitle;
        } else {
            initExpirationPaint(main);
            // Width and height are swapped compared with horizontal text: the bitmap is textSize +
            // dp2px(4) wide and as tall as the text measures, so text laid along the rectangle
            // path runs vertically.
            Bitmap bitmap = Bitmap.createBitmap((int) expirationTitlePaint.getTextSize() + main.dp2px(4), (int) expirationTitlePaint.measureText(text), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Path pathExpiration = new Path();
            pathExpiration.addRect(canvas.getWidth() - main.dp2px(2), canvas.getHeight(),
                    0, 0, Path.Direction.CCW);
            canvas.drawTextOnPath(text, pathExpiration, 0, 0, expirationTitlePaint);
            this.expirationTitle = bitmap;
        }
        return this.expirationTitle;
    }

    /**
     * Same drawing as getExpirationTitle, but stored in its own field, so the two titles can hold
     * different texts.
     */
    public Bitmap getPurchaseTitle(String text, MainActivity main) {
        if (this.purchaseTitle != null) {
            return  this.purchaseTitle;
        } else {
            initExpirationPaint(main);
            Bitmap bitmap = Bitmap.createBitmap((int) expirationTitlePaint.getTextSize() + main.dp2px(4), (int) expirationTitlePaint.measureText(text), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Path pathExpiration = new Path();
            pathExpiration.addRect(canvas.getWidth() - main.dp2px(2), canvas.getHeight(),
                    0, 0, Path.Direction.CCW);
            canvas.drawTextOnPath(text, pathExpiration, 0, 0, expirationTitlePaint);
            this.purchaseTitle = bitmap;
        }
        return this.purchaseTitle;
    }

    private Paint gridPaint;

    /**
     * The width and the dash of dp2px(8) on and dp2px(4) off are fixed by the first call; later
     * widths are ignored. Both grid getters pass dp2px(1).
     */
    public void initGridPaint(int width, MainActivity main) {
        if (gridPaint == null) {
            gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(Color.parseColor("#2fffffff"));
            gridPaint.setStrokeWidth(width);
            gridPaint.setPathEffect(new DashPathEffect(new float[]{main.dp2px(8), main.dp2px(4)}, 0));
        }
    }

    private Bitmap horizontalGrid;

    /**
     * Width is used only on the first call, and this class has no method to clear horizontalGrid,
     * so the line keeps that width from then on.
     */
    public Bitmap getHorizontalGridLine(int width, MainActivity main) {
        if (this.horizontalGrid != null) {
            return  this.horizontalGrid;
        } else {
            initGridPaint(main.dp2px(1), main);
            Bitmap bitmap = Bitmap.createBitmap(width, main.dp2px(1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawLine(0, 0, canvas.getWidth(), canvas.getHeight(), gridPaint);
            this.horizontalGrid = bitmap;
        }
        return this.horizontalGrid;
    }

    private Bitmap verticalGrid;

    public Bitmap getVerticalGridLine(int height, MainActivity main) {
        if (this.verticalGrid != null) {
            return  this.verticalGrid;
        } else {
            initGridPaint(main.dp2px(1), main);
            Bitmap bitmap = Bitmap.createBitmap(main.dp2px(1), height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The line stops dp2px(24) above the bitmap bottom, leaving that strip empty.
            canvas.drawLine(0, 0, canvas.getWidth(), canvas.getHeight() - main.dp2px(24), gridPaint);
            this.verticalGrid = bitmap;
        }
        return this.verticalGrid;
    }

    /**
     * Makes the next getVerticalGridLine call rebuild the line at the height it passes.
     */
    public void nullVerticalGridLine() {
        this.verticalGrid = null;
    }

    private Paint shaderPaint;

    private Bitmap shaderBitmap;

    public Bitmap getExpirationShader(int height) {
        // Fixed width of 150 px, over which the fill fades from #2fffffff at the left to
        // transparent at the right.
        int width = 150;
        // The paint outlives nullExpirationShader. Its gradient varies only along x, so the first
        // height it was built with has no effect on later bitmaps.
        if (shaderPaint == null) {
            shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            shaderPaint.setStyle(Paint.Style.FILL);
            shaderPaint.setShader(new LinearGradient(0, height/2, width, height/2,
                    Color.parseColor("#2fffffff"), Color.parseColor("#00ffffff"), Shader.TileMode.CLAMP));
        }
        // Height is used only when the bitmap is built; nullExpirationShader clears it so a new
        // height takes effect.
        if (this.shaderBitmap != null) {
            return  this.shaderBitmap;
        } else {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), shaderPaint);
            this.shaderBitmap = bitmap;
        }
        return this.shaderBitmap;
    }

    public void nullExpirationShader() {
        this.shaderBitmap = null;
    }

    private Bitmap coin;

    /**
     * Decoded once and replaced by a 12-dp square scaled copy, which every later call returns.
     */
    public Bitmap getCoin(MainActivity main) {
        if (this.coin != null) {
            return this.coin;
        } else {
            coin = BitmapFactory.decodeResource(main.getResources(), R.drawable.coin);
            coin = Bitmap.createScaledBitmap(coin, main.dp2px(12), main.dp2px(12), true);
        }
        return coin;
    }

    private LinearGradient textGradient;
    private Bitmap redValueBackground;
    private Bitmap greenValueBackground;

    /**
     * Only an exact Color.RED selects the red badge; any other int gives the green one. Each color
     * is built on its first request with that call's size and radius, and no method here clears
     * either.
     */
    public Bitmap getValueBackground(int color, int width, int height, int radius) {
        return color == Color.RED ? getRedValueBackground(width, height, radius) : getGreenValueBackground(width, height, radius);
    }

    private Bitmap getRedValueBackground(int width, int height, int radius) {
        if (this.redValueBackground != null) {
            return  this.redValueBackground;
        } else {
            Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mainPaint.setColor(Color.RED);
            mainPaint.setStyle(Paint.Style.FILL);
            // The gradient runs from the darker color at the bottom to the lighter one at the top.
            mainPaint.setShader(new LinearGradient(0, height, 0, 0,
                    Color.parseColor("#c70000"), Color.parseColor("#db3e01"), Shader.TileMode.CLAMP));
            Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            highlightPaint.setColor(Color.RED);
            highlightPaint.setStyle(Paint.Style.FILL);
            // Highlight covers the top two thirds using integer math, so height 30 gives 20 and
            // height 31 gives 62/3 = 20.
            highlightPaint.setShader(new LinearGradient(0, height * 2/3, 0, 0,
                    Color.parseColor("#4fffffff"), Color.parseColor("#1fffffff"), Shader.TileMode.CLAMP));
            redValueBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(redValueBackground);
            // The rectangles extend radius px past the bitmap's right edge, so the right corners
            // fall outside it and only the left corners show as rounded.
            RectF main = new RectF(0, 0, width + radius, height);
            RectF highlight = new RectF(0, 0, width + radius, height * 2/3);
            canvas.drawRoundRect(main, radius, radius, mainPaint);
            canvas.drawRoundRect(highlight, radius, radius, highlightPaint);
            return redValueBackground;
        }
    }

    private Bitmap getGreenValueBackground(int width, int height, int radius) {
        if (this.greenValueBackground != null) {
            return  this.greenValueBackground;
        } else {
            Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mainPaint.setColor(Color.GREEN);
            mainPaint.setStyle(Paint.Style.FILL);
            // Same layout as the red badge, with a dark-to-bright green gradient from bottom to
            // top.
            mainPaint.setShader(new LinearGradient(0, height, 0, 0,
                    Color.parseColor("#097d09"), Color.parseColor("#00c700"), Shader.TileMode.CLAMP));
            Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            highlightPaint.setColor(Color.GREEN);
            highlightPaint.setStyle(Paint.Style.FILL);
            highlightPaint.setShader(new LinearGradient(0, height * 2/3, 0, 0,
                    Color.parseColor("#4fffffff"), Color.parseColor("#1fffffff"), Shader.TileMode.CLAMP));
            greenValueBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(greenValueBackground);
            // Extends past the right edge as in the red badge, so only the left corners appear
            // rounded.
            RectF main = new RectF(0, 0, width + radius, height);
            RectF highlight = new RectF(0, 0, width + radius, height * 2/3);
            canvas.drawRoundRect(main, radius, radius, mainPaint);
            canvas.drawRoundRect(highlight, radius, radius, highlightPaint);
            return greenValueBackground;
        }
    }
}
