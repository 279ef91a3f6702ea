/*
 * Draws a scrolling rate chart onto a SurfaceHolder on its own thread, with moving text, coin and
 * sprite effects when a bet finishes. run() starts a frame every 20 ms: step() advances the
 * effects, the animated newest point and two pulsing alpha values, then draw() repaints everything
 * under the animations lock and the points lock. Other threads feed it data: initGraph and
 * addPoint add points under the points lock, setActiveBets runs under this object's monitor,
 * onBetFinished under the animations lock, and onScale changes the zoom. A new point is not drawn
 * at once: addPoint makes it the goal of a running point that step() moves forward 35 ms of chart
 * time per frame, and draw() appends that point as the latest one for the frame only. The
 * coordinate helpers share offset, pxInMillis, minRate, maxRate and isFirstLine, which moveGraph
 * and findMinMax recompute each frame before anything is drawn.
 */
package com.dornevel.moneyrush.view;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;

import com.dornevel.moneyrush.R;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.dto.Bet;
import com.dornevel.moneyrush.dto.Point;
import com.dornevel.moneyrush.util.BitmapUtils;
import com.dornevel.moneyrush.view.gridview.SurfaceAnimationCallback;
import com.google.android.gms.games.Games;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * One instance paints onto one SurfaceHolder. runFlag starts false, so setRunning(true) must be
 * called before start(), otherwise run() returns at once.
 */
public class GraphDrawingThread extends Thread {
    private GraphSurfaceView parent;
    private boolean runFlag = false;
    private SurfaceHolder holder;
    private long prevTime;
    private MainActivity main;

    /**
     * Per-frame change of alpha, the glow level of the shining dot. With alpha starting at 255,
     * step() makes alpha fall by 4 down to 3, flip direction, rise back to 255, and repeat.
     */
    int step = -4;
    /**
     * Pulsing alpha of the current-value line, with cvAlphaStep as its per-frame change. Starting
     * at 220 with -6, it falls to 4, turns, climbs back to 220, and repeats.
     */
    int cvAlpha = 220;
    int cvAlphaStep = -6;
    /**
     * Shared with onBetFinished on other threads. Adding, stepping and drawing all synchronize on
     * this list.
     */
    private List<SurfaceAnimation> animations = new ArrayList<SurfaceAnimation>();
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int TIMELINE_HEIGHT_DP = 25;
    private static final int EXPIRATION_LINE_TOP_PADDING_DP = 26;
    private static final long HALF_MINUTE = 30000L;
    /**
     * Milliseconds between time labels and vertical grid lines.
     */
    private long TIME_LINE_STEP = 5000;
    /**
     * Chart milliseconds the running point advances per frame. At 35 ms per 20 ms frame, the walk
     * covers chart time 1.75 times faster than wall time.
     */
    private static final int ANIMATION_STEP = 35;
    /**
     * Frame period in ms. Each animation update also subtracts it from a pending start offset.
     */
    private static final int ANIMATION_STEP_TIME = 20;
    private SimpleDateFormat timeLineFormat = new SimpleDateFormat("HH:mm:ss");
    private TextPaint timeLinePaint;
    private Paint darkTimelinePaint;
    private Paint lightTimelinePaint;
    /**
     * Pixels between the first stored point and the left edge of the view. getLeftTime multiplies
     * it by pxInMillis to get a time.
     */
    public float offset;
    private int alpha = 255;
    private Typeface boldTypeface;
    private TextPaint valuePaint;
    private TextPaint currentValuePaint;
    private Paint currentLinePaint;
    private Paint currentLineGlowPaint;
    private Bitmap preparedBg = null;
    /**
     * Guarded by this object's monitor, since setActiveBets and drawActiveBets are both
     * synchronized methods.
     */
    List<Bet> activeBets = new ArrayList<Bet>();
    private Paint putLinePaint;
    private Paint callLinePaint;
    private Paint glowPaint;
    private Paint glowPaint2;
    public long activeExpiration;
    private Paint expirationLinePaint;
    private Paint betLinePaint;
    private Paint betValuePaint;
    private Bitmap callTriangle;
    private Bitmap whiteCallTriangle;
    private Bitmap putTriangle;
    private Bitmap whitePutTriangle;

    /**
     * Number of consecutive winning bets. Only a loss resets it to zero.
     */
    private int winCount = 0;
    private Typeface funTypeface;
    /**
     * Frame lists filled on first use. Each image is added twice, so it stays on screen for two
     * updates.
     */
    private ArrayList<Bitmap> sparkAnimationFrames = new ArrayList<Bitmap>();
    private ArrayList<Bitmap> puffAnimationFrames = new ArrayList<Bitmap>();
    private Paint runnerPaint;
    private Paint mainTextPaint;
    private Paint winTextPaint;
    private Paint strokeTextPaint;
    private Paint pathPaint;
    private int RED_COLOR = Color.parseColor("#eb2c2c");
    private int BLUE_COLOR = Color.parseColor("#5a9ed5");
    private int GREEN_COLOR = Color.parseColor("#00c700");
    private int ORANGE_COLOR = Color.parseColor("#ff9000");
    /**
     * Spacing of horizontal grid lines, in rate units. drawTimeLine recomputes it every frame.
     */
    private double rateStep;
    private Paint linePaint;
    private Paint bitmapGlowPaint;
    private Paint blueRunnerPaint;
    /**
     * True when the latest value lies above the middle of the padded range. It selects which
     * formula rateToY and yToRate use.
     */
    private boolean isFirstLine;
    private long time2Purchase;
    /**
     * Interim point that step() moves toward goalPoint. It sits in points only while draw() runs,
     * and is null when no walk is in progress.
     */
    private Point runningPoint;
    /**
     * Target of the current walk. It stays set after step() stores it, until a later point clears
     * it.
     */
    private Point goalPoint;

    /**
     * True for every screen-size class except xlarge, including an undefined size.
     */
    private boolean isPhone() {
        return (main.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Field initializers run first, so onScale sees pxInMillis at 250 and sets it to (int)(250 /
     * 15) = 16 ms per pixel. offset is 0 and stays 0.
     */
    public GraphDrawingThread(MainActivity main, GraphSurfaceView parent, SurfaceHolder holder) {
        this.parent = parent;
        this.holder = holder;
        this.main = main;

        onScale(15f);
    }

    /**
     * Clearing the flag only ends run() after the frame in progress. It does not interrupt the
     * thread.
     */
    public void setRunning(boolean run) {
        runFlag = run;
    }

    public void run() {
        Canvas canvas = null;

        // The loop polls the clock without sleeping. A frame runs only when 20 ms have passed
        // since the previous frame started. prevTime starts at 0, so the first pass draws at once.
        while (runFlag) {
            long now = System.currentTimeMillis();
            if (now - prevTime >= ANIMATION_STEP_TIME) {
                prevTime = now;
                // State advances before drawing, so each posted frame shows the updated positions.
                step();
                try {
                    // lockCanvas may return null while the surface is not ready. draw() then
                    // returns early, and the finally block posts only a canvas that was actually
                    // locked.
                    canvas = holder.lockCanvas(null);
                    // drawAnimations iterates the animations: their lock comes first, before the
                    // points lock, as in step() and onBetFinished.
                    synchronized (animations) {
                        synchronized (holder) {
                            draw(canvas);
                        }
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    private void step() {
        synchronized (animations) {
            // Each animation gets one update per frame. Those already flagged as ended are taken
            // out of the list as the iterator meets them.
            Iterator<SurfaceAnimation> i = animations.iterator();
            while (i.hasNext()) {
                SurfaceAnimation animation = i.next();
                if (animation.isEnded()) {
                    i.remove();
                }
                animation.update();
            }
        }

        // The points lock keeps addPoint and draw() from seeing the walk in the middle of a step.
        synchronized (points) {
            if (runningPoint != null) {
                if (points.size() > 0) {
                    // Example: last stored point at 1000 and goal at 2000. The running point
                    // starts at 1035 and moves 35 per frame. At 1980 the next step would pass
                    // 2000, so the goal is stored and the walk ends, after about 28 frames.
                    if (runningPoint.time + ANIMATION_STEP >= goalPoint.time) {
                        points.add(goalPoint);
                        runningPoint = null;
                    } else {
                        runningPoint.time += ANIMATION_STEP;
                        // The value is read from the straight line between the last stored point
                        // and the goal, so the drawn curve grows along that segment.
                        runningPoint.value = getRateForTime(points.get(points.size() - 1), goalPoint, runningPoint.time);
                    }
                }
            }
        }

        // A step that would leave 0..255 reverses direction first, so alpha stays inside the range
        // Paint accepts.
        if (alpha + step < 0 || alpha + step > 255) {
            step *= -1;
        }
        alpha += step;
        if (cvAlpha + cvAlphaStep < 0 || cvAlpha + cvAlphaStep > 220) {
            cvAlphaStep *= -1;
        }
        cvAlpha += cvAlphaStep;
    }

    private void draw(Canvas canvas) {
        synchronized (points) {
            // Every helper below reads the first or last point, so nothing is drawn without at
            // least one point.
            if (points.isEmpty()) {
                return;
            }

            // The running point is appended so every helper treats the walk position as the latest
            // value. It is removed again below, so the stored list holds only received points.
            if (runningPoint != null) {
                points.add(runningPoint);
            }

            // Even when the frame is skipped, the temporary point must come out of the list.
            if (canvas == null) {
                if (runningPoint != null) {
                    points.remove(runningPoint);
                }
                return;
            }


            // moveGraph must run before findMinMax, because the visible time window depends on
            // offset. Both must finish before drawing, because every coordinate mapping reads
            // their results.
            moveGraph();

            findMinMax();

            // The whole surface is cleared first. Each later call paints over the ones before it,
            // so this order is also the stacking order.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            drawBackground(canvas);

            drawPath(canvas);

            drawAnimations(canvas);

            drawTimeLine(canvas);

            drawActiveBets(canvas);

            drawCurrentValue(canvas);

            drawShiningDot(canvas);

            if (runningPoint != null) {
                points.remove(runningPoint);
            }
        }
    }

    private void moveGraph() {
        if (points.size() > 1) {
            // Places the latest point about a third of the width from the left. Example: a 60000
            // ms span at 16 ms per pixel on a 1080 px view gives offset 3750 - 360 = 3390, and
            // timeToX of the last point is then 3750 - 3390 = 360.
            offset = (points.get(points.size() - 1).time - points.get(0).time) / pxInMillis - parent.getWidth() / 3;
        } else {
            offset = 0;
        }
    }

    /**
     * The animations lock keeps these adds apart from step() iterating and removing entries, and
     * from drawAnimations iterating them.
     * Status 1 counts as a win, 3 as a loss; any other status changes nothing, including winCount.
     */
    public void onBetFinished(Bet bet) {
        // At least one point must exist, because every create method below reads the current
        // coordinates from the last point.
        synchronized (animations) {
            // A win adds to the streak, submits the streak length to the leaderboard, and shows
            // the rounded payout above the latest point.
            if (bet.status.intValue() == Bet.WIN) {
                winCount++;
                Games.Leaderboards.submitScore(main.getGoogleApiClient(), main.getString(R.string.leaderboard_wins_in_a_row), winCount);
                animations.add(createTextWinAnimation(bet.resultAmount));
                // Each milestone compares for equality, so its banner, sound and achievement fire
                // once per streak, when the count reaches exactly that number.
                if (winCount == 2) {
                    animations.add(createTextAnimation("2 in a row", Color.parseColor("#FFA602")).setStartOffset(200));
                    animations.add(createTextAnimation("Not bad!", Color.parseColor("#FFA602")).setStartOffset(600));
                    Games.Achievements.unlock(main.getGoogleApiClient(), main.getString(R.string.achievement_not_bad));
                }
                if (winCount == 3) {
                    animations.add(createTextAnimation("3 in a row", Color.parseColor("#E87C02")).setStartOffset(200));
                    animations.add(createTextAnimation("Wow!", Color.parseColor("#E87C02")).setStartOffset(600));
                    main.sounds.playDelayed(main.sounds.WOW, 600);
                    Games.Achievements.unlock(main.getGoogleApiClient(), main.getString(R.string.achievement_wow));
                }
                if (winCount == 5) {
                    animations.add(createTextAnimation("5 in a row", Color.parseColor("#FF1A02")).setStartOffset(200));
                    animations.add(createTextAnimation("Awesome!", Color.parseColor("#FF1A02")).setStartOffset(600));
                    main.sounds.playDelayed(main.sounds.AWESOME, 600);
                    Games.Achievements.unlock(main.getGoogleApiClient(), main.getString(R.string.achievement_awesome));
                }
                if (winCount == 8) {
                    animations.add(createTextAnimation("8 in a row!", Color.parseColor("#E83902")).setStartOffset(200));
                    animations.add(createTextAnimation("AMAZING!", Color.parseColor("#E83902")).setStartOffset(600));
                    main.sounds.playDelayed(main.sounds.AMAZING, 600);
                    Games.Achievements.unlock(main.getGoogleApiClient(), main.getString(R.string.achievement_amazing));
                }
                if (winCount == 10) {
                    animations.add(createTextAnimation("10 in a row!", Color.parseColor("#E83902")).setStartOffset(200));
                    animations.add(createTextAnimation("GODLIKE!", Color.parseColor("#E83902")).setStartOffset(600));
                    Games.Achievements.unlock(main.getGoogleApiClient(), main.getString(R.string.achievement_godlike));
                }
                if (winCount == 15) {
                    animations.add(createTextAnimation("15 IN A ROW!", Color.parseColor("#FF1A02")).setStartOffset(200));
                    animations.add(createTextAnimation("MONEY RUSH!!!", Color.parseColor("#FF1A02")).setStartOffset(600));
                    Games.Achievements.unlock(main.getGoogleApiClient(), main.getString(R.string.achievement_money_rush));
                }
                // A spark and five coins, started 0, 50, 100, 150 and 200 ms apart, fly from the
                // latest point toward the top-left corner.
                animations.add(createCoinWinAnimation());
                animations.add(createSparkAnimation());
                animations.add(createCoinWinAnimation().setStartOffset(50));
                animations.add(createCoinWinAnimation().setStartOffset(100));
                animations.add(createCoinWinAnimation().setStartOffset(150));
                animations.add(createCoinWinAnimation().setStartOffset(200));

                // Plays the sound of the highest tier reached. Example: a streak of 6 plays WIN5,
                // and a streak of 1 falls through to WIN.
                if (winCount >= 15) {
                    main.sounds.pool.play(main.sounds.WIN15, 1, 1, 1, 0, 1f);
                } else if (winCount >= 10) {
                    main.sounds.pool.play(main.sounds.WIN10, 1, 1, 1, 0, 1f);
                } else if (winCount >= 8) {
                    main.sounds.pool.play(main.sounds.WIN8, 1, 1, 1, 0, 1f);
                } else if (winCount >= 5) {
                    main.sounds.pool.play(main.sounds.WIN5, 1, 1, 1, 0, 1f);
                } else if (winCount >= 3) {
                    main.sounds.pool.play(main.sounds.WIN3, 1, 1, 1, 0, 1f);
                } else if (winCount >= 2) {
                    main.sounds.pool.play(main.sounds.WIN2, 1, 1, 1, 0, 1f);
                } else {
                    main.sounds.pool.play(main.sounds.WIN, 1, 1, 1, 0, 1f);
                }
                main.sounds.playDelayed(main.sounds.COIN, 300);
            } else if (bet.status.intValue() == Bet.LOOSE) {
                // The streak is checked before it is reset, so a run of 8 or more wins ends with
                // the combo banners instead of a random one of four encouragements.
                if (winCount < 8) {
                    int i = new Random().nextInt(4);
                    if (i == 0) {
                        animations.add(createTextAnimation("Bad luck"));
                    }
                    if (i == 1) {
                        animations.add(createTextAnimation("Try again"));
                    }
                    if (i == 2) {
                        animations.add(createTextAnimation("Come on!"));
                    }
                    if (i == 3) {
                        animations.add(createTextAnimation("You can do it!"));
                    }
                } else {
                    animations.add(createTextAnimation("Super COMBO!", Color.parseColor("#FF1A02")).setStartOffset(600));
                    animations.add(createTextAnimation("Do it again!", Color.parseColor("#FFA602")).setStartOffset(1200));
                }
                winCount = 0;
                // A puff and three falling coins, started 0, 40 and 80 ms apart, mark the loss.
                animations.add(createCoinLooseAnimation());
                animations.add(createPuffAnimation());
                animations.add(createCoinLooseAnimation().setStartOffset(40));
                animations.add(createCoinLooseAnimation().setStartOffset(80));
                main.sounds.pool.play(main.sounds.LOSE, 1, 1, 1, 0, 1f);
            }
        }
    }

    /**
     * Returns one shared paint. Every call sets its colour, to the first argument or to orange
     * when none is given, so a caller must render with it before the next call changes the colour.
     */
    private Paint getMainTextPaint(int... color) {
        if (mainTextPaint == null) {
            mainTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            mainTextPaint.setTextSize(main.dp2px(40));
            mainTextPaint.setTypeface(getFunTypeface());
            mainTextPaint.setStyle(Paint.Style.FILL);
        }
        if (color.length > 0) {
            mainTextPaint.setColor(color[0]);
        } else {
            mainTextPaint.setColor(ORANGE_COLOR);
        }
        return mainTextPaint;
    }

    private Paint getWinTextPaint() {
        if (winTextPaint == null) {
            winTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            winTextPaint.setTextSize(main.dp2px(40));
            winTextPaint.setColor(GREEN_COLOR);
            winTextPaint.setTypeface(getFunTypeface());
            winTextPaint.setStyle(Paint.Style.FILL);
        }
        return winTextPaint;
    }

    private Paint getStrokeTextPaint() {
        if (strokeTextPaint == null) {
            strokeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            strokeTextPaint.setTextSize(main.dp2px(40));
            strokeTextPaint.setColor(Color.WHITE);
            strokeTextPaint.setTypeface(getFunTypeface());
            strokeTextPaint.setStyle(Paint.Style.STROKE);
            strokeTextPaint.setStrokeWidth(main.dp2px(8));
        }
        return strokeTextPaint;
    }

    /**
     * The font is loaded from assets once and kept in funTypeface. initActiveBetsPaint fills the
     * same field.
     */
    private Typeface getFunTypeface() {
        if (funTypeface == null) {
            funTypeface = Typeface.createFromAsset(main.getAssets(), "KOMIKAX.ttf");
        }
        return funTypeface;
    }

    private SurfaceAnimation createTextAnimation(String text, int... color) {
        Pair<Float, Float> coordinates = getCurrentCoordinates();
        // yStep is the distance over 40, since 60 * 2 / 3 is integer 40. The text therefore rises
        // for 40 frames, about 800 ms. Example: at 2 px per dp, the distance is 140 px and yStep
        // is 3.5 px.
        final float distance = main.dp2px(70);
        final float yStep = distance / (60 * 2 / 3);
        String s;
        // The cache receives the colour's decimal string, or "text" when no colour is given, as
        // its last argument.
        if (color != null && color.length > 0) {
            s = color[0] + "";
        } else {
            s = "text";
        }
        final Bitmap animationBitmap = cache.getAnimatedText(main, text, getMainTextPaint(color), getStrokeTextPaint(), s);
        SurfaceAnimation anim = new SurfaceAnimation(animationBitmap);
        anim.setPaint(new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
        // Alpha 0 keeps the text invisible while its start offset counts down.
        anim.getPaint().setAlpha(0);
        Random random = new Random();
        // The starting x is random within one bitmap width to the left of the latest point.
        float x = coordinates.first + animationBitmap.getWidth() * -1 + animationBitmap.getWidth() * random.nextFloat();
        anim.setX(x).setY(coordinates.second + distance / 2);
        anim.setCallback(new SurfaceAnimationCallback() {
            float distancePassed = 0;

            @Override
            public void onUpdate(final SurfaceAnimation animation) {
                if (!animation.isIgnoreOffset()) {
                    // Counts the start offset down 20 ms per update. Example: an offset of 600
                    // waits 30 frames.
                    if (animation.getStartOffset() > 0) {
                        animation.setStartOffset(animation.getStartOffset() - ANIMATION_STEP_TIME);
                        return;
                    } else {
                        Random random = new Random();
                        Log.e("RANDOM TEST: ", random.nextFloat() + "");
                        // After the delay, the text is placed again at the point's current
                        // position with a fresh random x. ignoreOffset stops this branch from
                        // running a second time.
                        float x = getCurrentCoordinates().first + animation.getBitmap().getWidth() * -1 + animation.getBitmap().getWidth() * random.nextFloat();
                        animation.setX(x).setY(getCurrentCoordinates().second);
                        animation.setIgnoreOffset(true);
                    }
                }

                if (distancePassed >= distance) {
                    animation.setEnded(true);
                } else {
                    // Fades in over the first half of the distance and out over the second.
                    // Example: with yStep 3.5 and distance 140, the update after 20 steps has
                    // alpha 255. At 140 px passed, the animation ends.
                    if ((distancePassed / (distance / 2)) > 1) {
                        Float alpha = (2 - (distancePassed / (distance / 2))) * 255;
                        animation.getPaint().setAlpha(alpha.intValue());
                    } else {
                        Float alpha = (distancePassed / (distance / 2)) * 255;
                        animation.getPaint().setAlpha(alpha.intValue());
                    }
                    animation.setY(animation.getY() - yStep);
                    distancePassed += yStep;
                }
            }
        });
        return anim;
    }

    private SurfaceAnimation createTextWinAnimation(Double money) {
        Pair<Float, Float> coordinates = getCurrentCoordinates();
        final float distance = main.dp2px(60);
        // Thirty upward steps across 60 dp, fading in and out the same way as createTextAnimation.
        final float yStep = distance / 30;
        // Example: a payout of 17.6 is shown as "+$18".
        final String text = "+$" + Math.round(money);
        final Bitmap animationBitmap = cache.getAnimatedText(main, text, getWinTextPaint(), getStrokeTextPaint(), "win_text");
        SurfaceAnimation anim = new SurfaceAnimation(animationBitmap);
        anim.setPaint(new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
        anim.getPaint().setAlpha(0);
        // Starts centred on the latest point, half the distance below it, and invisible.
        anim.setX(coordinates.first - animationBitmap.getWidth() / 2).setY(coordinates.second + distance / 2)
                .setParameter("toY", coordinates.second - distance / 2);
        anim.setCallback(new SurfaceAnimationCallback() {
            float distancePassed = 0;

            @Override
            public void onUpdate(final SurfaceAnimation animation) {
                if (!animation.isIgnoreOffset()) {
                    if (animation.getStartOffset() > 0) {
                        animation.setStartOffset(animation.getStartOffset() - ANIMATION_STEP_TIME);
                        return;
                    } else {
                        // The first update moves the left edge of the text to the latest point's
                        // x, replacing the centred x set at creation.
                        animation.setX(getCurrentCoordinates().first).setY(getCurrentCoordinates().second);
                        animation.setIgnoreOffset(true);
                    }
                }

                if (distancePassed >= distance) {
                    animation.setEnded(true);
                } else {
                    if ((distancePassed / (distance / 2)) > 1) {
                        Float alpha = (2 - (distancePassed / (distance / 2))) * 255;
                        animation.getPaint().setAlpha(alpha.intValue());
                    } else {
                        Float alpha = (distancePassed / (distance / 2)) * 255;
                        animation.getPaint().setAlpha(alpha.intValue());
                    }
                    animation.setY(animation.getY() - yStep);
                    distancePassed += yStep;
                }
            }
        });
        return anim;
    }

    private SurfaceAnimation createCoinLooseAnimation() {
        Pair<Float, Float> coordinates = getCurrentCoordinates();
        // Computed once, at creation. The latest point always maps to half the height, so each
        // step is about a thirtieth of the height, and the coin passes the bottom edge after about
        // 16 updates.
        final float yStep = (parent.getHeight() - coordinates.second) / 15;
        SurfaceAnimation anim = new SurfaceAnimation(cache.getCoin(main)).setPaint(bitmapPaint);
        anim.setX(coordinates.first).setY(coordinates.second);
        anim.setCallback(new SurfaceAnimationCallback() {
            public void onUpdate(final SurfaceAnimation animation) {
                if (!animation.isIgnoreOffset()) {
                    if (animation.getStartOffset() > 0) {
                        animation.setStartOffset(animation.getStartOffset() - ANIMATION_STEP_TIME);
                        return;
                    } else {
                        animation.setX(getCurrentCoordinates().first).setY(getCurrentCoordinates().second);
                        animation.setIgnoreOffset(true);
                    }
                }
                // The coin ends only once its top edge is below the surface.
                if (animation.getY() > parent.getHeight()) {
                    animation.setEnded(true);
                } else {
                    animation.setY(animation.getY() + yStep);
                }
            }
        });
        return anim;
    }

    private SurfaceAnimation createSparkAnimation() {
        // Seven frames are decoded once and reused by every later spark.
        if (sparkAnimationFrames.isEmpty()) {
            Bitmap spark1 = BitmapFactory.decodeResource(main.getResources(), R.drawable.spark1);
            Bitmap spark2 = BitmapFactory.decodeResource(main.getResources(), R.drawable.spark2);
            Bitmap spark3 = BitmapFactory.decodeResource(main.getResources(), R.drawable.spark3);
            Bitmap spark4 = BitmapFactory.decodeResource(main.getResources(), R.drawable.spark4);
            Bitmap spark5 = BitmapFactory.decodeResource(main.getResources(), R.drawable.spark5);
            Bitmap spark6 = BitmapFactory.decodeResource(main.getResources(), R.drawable.spark6);
            Bitmap spark7 = BitmapFactory.decodeResource(main.getResources(), R.drawable.spark7);
            sparkAnimationFrames.add(spark1);
            sparkAnimationFrames.add(spark1);
            sparkAnimationFrames.add(spark2);
            sparkAnimationFrames.add(spark2);
            sparkAnimationFrames.add(spark3);
            sparkAnimationFrames.add(spark3);
            sparkAnimationFrames.add(spark4);
            sparkAnimationFrames.add(spark4);
            sparkAnimationFrames.add(spark5);
            sparkAnimationFrames.add(spark5);
            sparkAnimationFrames.add(spark6);
            sparkAnimationFrames.add(spark6);
            sparkAnimationFrames.add(spark7);
            sparkAnimationFrames.add(spark7);
        }
        Pair<Float, Float> coordinates = getCurrentCoordinates();
        SurfaceAnimation anim = new SurfaceAnimation(sparkAnimationFrames.get(0)).setPaint(bitmapPaint);
        // Centred on the latest point at creation. Unlike the coins, a spark does not follow the
        // point afterwards.
        anim.setX(coordinates.first - anim.getBitmap().getWidth() / 2).setY(coordinates.second - anim.getBitmap().getHeight() / 2);
        anim.setCallback(new SurfaceAnimationCallback() {
            int i = 0;

            public void onUpdate(final SurfaceAnimation animation) {
                // i is incremented before the check, so the first update shows index 1, the same
                // image as index 0. The animation ends after 14 updates, about 280 ms.
                if (++i < sparkAnimationFrames.size()) {
                    animation.setBitmap(sparkAnimationFrames.get(i));
                } else {
                    animation.setEnded(true);
                }
            }
        });
        return anim;
    }

    private SurfaceAnimation createPuffAnimation() {
        // Same scheme as the spark: seven frames decoded once, each shown for two updates.
        if (puffAnimationFrames.isEmpty()) {
            Bitmap puff1 = BitmapFactory.decodeResource(main.getResources(), R.drawable.puff1);
            Bitmap puff2 = BitmapFactory.decodeResource(main.getResources(), R.drawable.puff2);
            Bitmap puff3 = BitmapFactory.decodeResource(main.getResources(), R.drawable.puff3);
            Bitmap puff4 = BitmapFactory.decodeResource(main.getResources(), R.drawable.puff4);
            Bitmap puff5 = BitmapFactory.decodeResource(main.getResources(), R.drawable.puff5);
            Bitmap puff6 = BitmapFactory.decodeResource(main.getResources(), R.drawable.puff6);
            Bitmap puff7 = BitmapFactory.decodeResource(main.getResources(), R.drawable.puff7);
            puffAnimationFrames.add(puff1);
            puffAnimationFrames.add(puff1);
            puffAnimationFrames.add(puff2);
            puffAnimationFrames.add(puff2);
            puffAnimationFrames.add(puff3);
            puffAnimationFrames.add(puff3);
            puffAnimationFrames.add(puff4);
            puffAnimationFrames.add(puff4);
            puffAnimationFrames.add(puff5);
            puffAnimationFrames.add(puff5);
            puffAnimationFrames.add(puff6);
            puffAnimationFrames.add(puff6);
            puffAnimationFrames.add(puff7);
            puffAnimationFrames.add(puff7);
        }
        Pair<Float, Float> coordinates = getCurrentCoordinates();
        SurfaceAnimation anim = new SurfaceAnimation(puffAnimationFrames.get(0)).setPaint(bitmapPaint);
        anim.setX(coordinates.first - anim.getBitmap().getWidth() / 2).setY(coordinates.second - anim.getBitmap().getHeight() / 2);
        anim.setCallback(new SurfaceAnimationCallback() {
            int i = 0;

            public void onUpdate(final SurfaceAnimation animation) {
                // Ends after 14 updates. The puff stays where the point was when it was created.
                if (++i < puffAnimationFrames.size()) {
                    animation.setBitmap(puffAnimationFrames.get(i));
                } else {
                    animation.setEnded(true);
                }
            }
        });
        return anim;
    }

    private SurfaceAnimation createCoinWinAnimation() {
        Pair<Float, Float> coordinates = getCurrentCoordinates();
        // Steps chosen so the coin reaches x = 20 dp and y = 0 in about 15 frames. Example: a
        // point at (360, 500) with 20 dp = 40 px gives xStep ≈ 21.3 and yStep ≈ 33.3.
        final float xStep = (coordinates.first - main.dp2px(20)) / 15;
        final float yStep = coordinates.second / 15;
        SurfaceAnimation anim = new SurfaceAnimation(cache.getCoin(main)).setPaint(bitmapPaint);
        anim.setX(coordinates.first).setY(coordinates.second);
        anim.setCallback(new SurfaceAnimationCallback() {
            public void onUpdate(final SurfaceAnimation animation) {
                if (!animation.isIgnoreOffset()) {
                    if (animation.getStartOffset() > 0) {
                        animation.setStartOffset(animation.getStartOffset() - ANIMATION_STEP_TIME);
                        return;
                    } else {
                        animation.setX(getCurrentCoordinates().first).setY(getCurrentCoordinates().second);
                        animation.setIgnoreOffset(true);
                    }
                }

                // The coin stops as soon as either coordinate passes its target.
                if (animation.getX() < main.dp2px(20) || animation.getY() < 0) {
                    animation.setEnded(true);
                } else {
                    animation.setX(animation.getX() - xStep);
                    animation.setY(animation.getY() - yStep);
                }
            }
        });
        return anim;
    }

    private void drawAnimations(Canvas canvas) {
        // Draws in list order, so effects added later appear on top. run() holds the animations
        // lock during this loop.
        for (SurfaceAnimation anim : animations) {
            canvas.drawBitmap(anim.getBitmap(), anim.getX(), anim.getY(), anim.getPaint());
        }
    }

    private void drawBackground(Canvas canvas) {
        // The background is scaled and cropped once, on the first frame, and keeps the surface
        // size it had then.
        if (preparedBg == null) {
            preparedBg = BitmapUtils.scaleCenterCrop(parent.background, parent.getHeight(), parent.getWidth());
        }
        canvas.drawBitmap(preparedBg, 0, 0, bitmapPaint);
    }

    private void drawPath(Canvas canvas) {
        if (linePaint == null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.parseColor("#ffc700"));
            linePaint.setStrokeWidth(main.dp2px(3));
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (pathPaint == null) {
            pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pathPaint.setColor(ORANGE_COLOR);
        }
        // While a walk runs, the fill gets a new vertical gradient each frame. Once set, the
        // shader stays on pathPaint, so the fill is plain orange only until the first animated
        // point.
        if (runningPoint != null) {
            pathPaint.setShader(new LinearGradient(0, canvas.getHeight(), 0, 0, Color.parseColor("#44000000"), Color.parseColor("#0f000000"), Shader.TileMode.CLAMP));
        }

        Path pth = new Path();
        // The fill outline starts at the bottom edge below the first point and later closes at the
        // bottom below the last drawn point.
        pth.moveTo(timeToX(points.get(0).time), parent.getHeight());
        float prevX = timeToX(points.get(0).time);
        float prevY = rateToY(points.get(0).value);
        int lastVisiblePoint = 0;
        long leftTime = getLeftTime();
        long rightTime = getRightTime();
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            // A point is kept if it is inside the window, is the last point, or directly precedes
            // one that is. This keeps the segment that enters from beyond the left edge.
            if (point.time >= leftTime || points.size() <= i + 1 || points.get(i + 1).time >= leftTime) {
                float x = timeToX(point.time);
                float y = rateToY(point.value);
                canvas.drawLine(prevX, prevY, x, y, linePaint);
                prevX = x;
                prevY = y;
                pth.lineTo(x, y);
                lastVisiblePoint = i;
                // Stops after the first point past the right edge, so points further right are
                // never processed.
                if (point.time > rightTime) {
                    break;
                }
            }
        }

        pth.lineTo(timeToX(points.get(lastVisiblePoint).time), parent.getHeight());
        canvas.drawPath(pth, pathPaint);
    }

    private void drawShiningDot(Canvas canvas) {
        float x = timeToX(points.get(points.size() - 1).time);
        float y = rateToY(points.get(points.size() - 1).value);
        Bitmap coin = cache.getCoin(main);
        // The coin is centred on the latest point. The glow bitmap is chosen by the pulsing alpha
        // and offset 8 dp left and 12 dp up.
        canvas.drawBitmap(coin, x - coin.getWidth() / 2, y - coin.getHeight() / 2, bitmapPaint);
        canvas.drawBitmap(cache.getGlowBitmap(alpha, main), x - main.dp2px(8), y - main.dp2px(12), bitmapPaint);
    }

    public Pair<Float, Float> getCurrentCoordinates() {
        // Outside draw() this is the last stored point, because a synchronized list's own methods
        // lock the same object that draw() holds.
        float x = timeToX(points.get(points.size() - 1).time);
        float y = rateToY(points.get(points.size() - 1).value);
        return new Pair<Float, Float>(x, y);
    }

    private static final double THOUSAND = 1000;
    /**
     * Rate spans are measured in millionths, so MILLION converts between the grid step table and
     * rate units.
     */
    private static final double TEN_THOUSAND = THOUSAND * 10;
    private static final double HUNDRED_THOUSAND = THOUSAND * 100;
    private static final double MILLION = HUNDRED_THOUSAND * 10;

    private void drawTimeLine(Canvas canvas) {
        // The single null check covers the four paints created in this block.
        if (timeLinePaint == null) {
            timeLinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            timeLinePaint.setTextSize(main.dp2px(10));
            timeLinePaint.setFakeBoldText(true);
            timeLinePaint.setColor(Color.parseColor("#666666"));
            if (boldTypeface == null) {
                boldTypeface = Typeface.createFromAsset(main.getAssets(), "Roboto-Bold.ttf");
            }

            valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            valuePaint.setTextSize(main.dp2px(12));
            valuePaint.setFakeBoldText(true);
            valuePaint.setTypeface(boldTypeface);
            valuePaint.setColor(ORANGE_COLOR);

            lightTimelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            lightTimelinePaint.setColor(Color.parseColor("#222222"));

            darkTimelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            darkTimelinePaint.setColor(Color.parseColor("#666666"));
            darkTimelinePaint.setStrokeCap(Paint.Cap.BUTT);
            darkTimelinePaint.setStrokeWidth(main.dp2px(1));
        }

        // The rates at the bottom and top edges bound the grid lines. They come from the inverse
        // of rateToY.
        double bottomRate = yToRate(parent.getHeight());
        double topRate = yToRate(0);
        // Picks the line spacing, in millionths, from the visible span. Example: a span of 450
        // millionths uses 125, and a span of 6000 uses 275 + 5000 / 100 * 50 = 2775.
        double diff = (topRate - bottomRate) * MILLION;
        if (diff > THOUSAND * 5) {
            rateStep = (275.0 + (diff - THOUSAND) / 100.0 * 50.0);
        } else if (diff > THOUSAND) {
            rateStep = (275.0);
        } else if (diff > 900.0) {
            rateStep = (250.0);
        } else if (diff > 800.0) {
            rateStep = (225.0);
        } else if (diff > 700.0) {
            rateStep = (200.0);
        } else if (diff > 600.0) {
            rateStep = (175.0);
        } else if (diff > 500.0) {
            rateStep = (150.0);
        } else if (diff > 400.0) {
            rateStep = (125.0);
        } else if (diff > 300.0) {
            rateStep = (100.0);
        } else if (diff > 200.0) {
            rateStep = (75.0);
        } else if (diff > 100.0) {
            rateStep = (50.0);
        } else if (diff > 50.0) {
            rateStep = (25.0);
        } else {
            rateStep = (12.5);
        }

        rateStep = rateStep / MILLION;

        // Example: a span of 0.00045 with a step of 0.000125 gives round(3.6) * 2 = 8 lines,
        // starting at the bottom rate snapped to a multiple of the step. The extra lines above the
        // top edge land at negative y.
        long ratelineCount = Math.round((topRate - bottomRate) / rateStep) * 2;
        double rate = Math.round(bottomRate / rateStep) * rateStep;
        for (int i = 0; i < ratelineCount; i++) {
            float y = rateToY(rate);
            String rateMark = String.format("%1.6f", rate);
            Bitmap bmp = cache.getRatelineText(main, rateMark, valuePaint);
            // The label is right-aligned 8 dp from the edge, with its top edge a text height plus
            // 8 dp above its line.
            canvas.drawBitmap(bmp, parent.getWidth() - bmp.getWidth() - main.dp2px(8), y - timeLinePaint.getTextSize() - main.dp2px(8), bitmapPaint);
            canvas.drawBitmap(cache.getHorizontalGridLine(parent.getWidth(), parent.getMain()), 0, y, bitmapPaint);
            rate += rateStep;
        }

        // A 25 dp band at the bottom: a light fill plus a 1 dp darker strip along its top.
        canvas.drawRect(0, canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP - 1), canvas.getWidth(), canvas.getHeight(), lightTimelinePaint);
        canvas.drawRect(0, canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP), canvas.getWidth(), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP - 1), darkTimelinePaint);
        // Number of 5 s ticks across the width, rounded up. Example: 1080 px at 16 ms per pixel is
        // 17280 ms, which gives 4 ticks.
        long timelineCount = (parent.getWidth() * pxInMillis) / TIME_LINE_STEP;
        if (((parent.getWidth() * pxInMillis) % TIME_LINE_STEP) > 0) {
            timelineCount++;
        }
        Date date = new Date();
        // Rounds the left time up to a multiple of TIME_LINE_STEP. Example: 123456789 becomes
        // 123460000.
        long time = getLeftTime() - getLeftTime() % TIME_LINE_STEP;
        if (getLeftTime() % TIME_LINE_STEP > 0) {
            time += TIME_LINE_STEP;
        }
        date.setTime(time);
        for (int i = 0; i < timelineCount; i++) {
            float x = timeToX(date.getTime());
            String dateText = timeLineFormat.format(date);
            date.setTime(date.getTime() + TIME_LINE_STEP);
            // The date advances before this check, so skipping a tick outside the view still keeps
            // later ticks on the 5 s grid.
            if (x < 0 || x > parent.getWidth()) {
                continue;
            }
            int y = parent.getHeight();
            final Bitmap dateTextBitmap = cache.getTimelineText(main, dateText, timeLinePaint);

            // Each tick draws an 8 dp mark down from the band's top, a label centred on x 4 dp
            // above the bottom, and a vertical grid line from the top.
            canvas.drawLine(x + main.dp2px(1), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP - 1), x + main.dp2px(1), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP - 9), darkTimelinePaint);
            canvas.drawBitmap(dateTextBitmap, x - dateTextBitmap.getWidth() / 2.0f, parent.getHeight() - main.dp2px(4) - dateTextBitmap.getHeight(), bitmapPaint);
            canvas.drawBitmap(cache.getVerticalGridLine(y, main), x, 0, bitmapPaint);
        }
    }

    private void initActiveBetsPaint() {
        // A single null check on putLinePaint guards every paint created in this block, so all of
        // them are created together.
        if (putLinePaint == null) {
            if (funTypeface == null) {
                funTypeface = Typeface.createFromAsset(main.getAssets(), "KOMIKAX.ttf");
            }
            putLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            putLinePaint.setColor(Color.parseColor("#ff4c4c"));
            putLinePaint.setStrokeWidth(main.dp2px(2));

            callLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            callLinePaint.setColor(GREEN_COLOR);
            callLinePaint.setStrokeWidth(main.dp2px(2));

            betLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            betLinePaint.setStrokeWidth(main.dp2px(2));
            betLinePaint.setColor(Color.parseColor("#2fffffff"));

            glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint.setColor(Color.parseColor("#afffffff"));
            glowPaint.setStrokeWidth(main.dp2px(3));
            glowPaint.setMaskFilter(new BlurMaskFilter(main.dp2px(4), BlurMaskFilter.Blur.NORMAL));

            glowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            glowPaint2.setColor(Color.parseColor("#afffffff"));
            glowPaint2.setStrokeWidth(main.dp2px(1) / 2);
            glowPaint2.setMaskFilter(new BlurMaskFilter(main.dp2px(1), BlurMaskFilter.Blur.NORMAL));

            expirationLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            expirationLinePaint.setColor(Color.WHITE);
            expirationLinePaint.setStrokeWidth(main.dp2px(2));
            expirationLinePaint.setStrokeCap(Paint.Cap.ROUND);
            expirationLinePaint.setPathEffect(new DashPathEffect(new float[]{main.dp2px(6), main.dp2px(6)}, 0));

            betValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            betValuePaint.setColor(Color.YELLOW);
            betValuePaint.setTypeface(funTypeface);
            betValuePaint.setTextSize(main.dp2px(18));

            bitmapGlowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            bitmapGlowPaint.setMaskFilter(new BlurMaskFilter(main.dp2px(4), BlurMaskFilter.Blur.NORMAL));
        }
    }

    /**
     * Synchronized on this object, like setActiveBets, so the list cannot be replaced while this
     * loop walks it.
     */
    private synchronized void drawActiveBets(Canvas canvas) {
        initActiveBetsPaint();
        Bitmap coin = cache.getCoin(main);
        for (Bet bet : activeBets) {

            // Call bets are labelled green and put bets red.
            if (!bet.isPut) {
                betValuePaint.setColor(GREEN_COLOR);
            } else {
                betValuePaint.setColor(RED_COLOR);
            }

            // Draw horizontal line to mark bet strike
            canvas.drawLine(0, rateToY(bet.strikeRate), canvas.getWidth(), rateToY(bet.strikeRate), betLinePaint);
            // Draw coin on strike mark
            canvas.drawBitmap(coin, timeToX(bet.strikeTime) - coin.getWidth() / 2, rateToY(bet.strikeRate) - coin.getHeight() / 2, bitmapPaint);
            // Draw bet amount near coin
            String betValue = "$" + Math.round(bet.amount);
            // drawText takes a baseline, so subtracting half the text width and height centres the
            // amount over the coin, raised a further 8 dp.
            Pair<Integer, Integer> bounds = getTextBounds(betValue, betValuePaint);
            final int widthPlus = bounds.first / 2;
            final int heightPlus = bounds.second / 2;
            canvas.drawText(betValue, timeToX(bet.strikeTime) - widthPlus, rateToY(bet.strikeRate) - heightPlus - main.dp2px(8), betValuePaint);
            // Draw possible win value
            betValuePaint.setTextSize(main.dp2px(14));
            // Shows the stake plus the asset's yield percentage. Example: a stake of 10 at yield
            // 80 shows "+$18".
            int betResultValue = (int) Math.round(bet.amount + ((bet.amount * main.currentAsset.yield / 100)));
            String betResult = "+$" + betResultValue;
            Pair<Integer, Integer> resultBounds = getTextBounds(betResult, betValuePaint);
            final int resultTextHeight = resultBounds.second;
            // A put's line runs from the strike down to the time band. A strike at or below the
            // band's top shows only a downward triangle resting on the band, drawn over a blurred
            // white copy.
            if (bet.isPut) {
                if (rateToY(bet.strikeRate) >= canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP)) {
                    Bitmap whitePutTriangle = getWhitePutTriangle();
                    canvas.drawBitmap(whitePutTriangle, timeToX(bet.expirationTime) - whitePutTriangle.getWidth() / 2, canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP) - whitePutTriangle.getHeight(), bitmapGlowPaint);
                    Bitmap putTriangle = getPutTriangle();
                    canvas.drawBitmap(putTriangle, timeToX(bet.expirationTime) - putTriangle.getWidth() / 2, canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP) - putTriangle.getHeight(), bitmapPaint);
                    canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP) - main.dp2px(2), betValuePaint);
                } else {
                    // Draw bet line
                    canvas.drawLine(timeToX(bet.expirationTime), rateToY(bet.strikeRate), timeToX(bet.expirationTime), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP), glowPaint);
                    canvas.drawLine(timeToX(bet.expirationTime), rateToY(bet.strikeRate), timeToX(bet.expirationTime), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP), putLinePaint);
                    canvas.drawLine(timeToX(bet.expirationTime), rateToY(bet.strikeRate), timeToX(bet.expirationTime), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP), glowPaint2);
                    // The label is clamped to the top when the strike is above the view, and to
                    // just over the band when the strike is within one text height of it.
                    // Otherwise it sits one text height below the strike.
                    if (rateToY(bet.strikeRate) < 0) {
                        canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), resultBounds.second, betValuePaint);
                    } else if (rateToY(bet.strikeRate) >= canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP) - resultTextHeight) {
                        canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP) - main.dp2px(2), betValuePaint);
                    } else {
                        canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), rateToY(bet.strikeRate) + resultBounds.second, betValuePaint);
                    }
                }
            } else {
                // A call's line runs from the strike up to the top edge. A strike above the view
                // shows only an upward triangle at the top, drawn over a blurred white copy.
                if (rateToY(bet.strikeRate) < 0) {
                    Bitmap whiteCallTriangle = getWhiteCallTriangle();
                    canvas.drawBitmap(whiteCallTriangle, timeToX(bet.expirationTime) - whiteCallTriangle.getWidth() / 2, 0, bitmapGlowPaint);
                    Bitmap callTriangle = getCallTriangle();
                    canvas.drawBitmap(callTriangle, timeToX(bet.expirationTime) - callTriangle.getWidth() / 2, 0, bitmapPaint);
                    canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), resultBounds.second, betValuePaint);
                } else if (rateToY(bet.strikeRate) >= canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP)) {
                    // With the strike at or below the band, the call line spans the whole chart
                    // height, with the label just above the band.
                    canvas.drawLine(timeToX(bet.expirationTime), 0, timeToX(bet.expirationTime), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP), glowPaint);
                    canvas.drawLine(timeToX(bet.expirationTime), 0, timeToX(bet.expirationTime), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP), callLinePaint);
                    canvas.drawLine(timeToX(bet.expirationTime), 0, timeToX(bet.expirationTime), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP), glowPaint2);
                    canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), canvas.getHeight() - main.dp2px(TIMELINE_HEIGHT_DP) - main.dp2px(2), betValuePaint);
                } else {
                    // Draw bet line
                    canvas.drawLine(timeToX(bet.expirationTime), rateToY(bet.strikeRate), timeToX(bet.expirationTime), 0, glowPaint);
                    canvas.drawLine(timeToX(bet.expirationTime), rateToY(bet.strikeRate), timeToX(bet.expirationTime), 0, callLinePaint);
                    canvas.drawLine(timeToX(bet.expirationTime), rateToY(bet.strikeRate), timeToX(bet.expirationTime), 0, glowPaint2);
                    // The label drops to one text height from the top when the strike is closer to
                    // the top than that.
                    if (rateToY(bet.strikeRate) < resultBounds.second) {
                        canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), resultBounds.second, betValuePaint);
                    } else {
                        canvas.drawText(betResult, timeToX(bet.expirationTime) + main.dp2px(12), rateToY(bet.strikeRate), betValuePaint);
                    }
                }
            }
            betValuePaint.setTextSize(main.dp2px(18));
        }
    }

    private Bitmap getCallTriangle() {
        // A 14 dp bitmap with the base along the bottom and the apex a quarter of the height down,
        // so it points up. It is built once and reused.
        if (callTriangle == null) {
            callTriangle = Bitmap.createBitmap(main.dp2px(14), main.dp2px(14), Bitmap.Config.ARGB_8888);
            final Canvas callCanvas = new Canvas(callTriangle);
            Path callPath = new Path();
            callPath.moveTo(0, callCanvas.getHeight());
            callPath.lineTo(callCanvas.getWidth() / 2, callCanvas.getHeight() / 4);
            callPath.lineTo(callCanvas.getWidth(), callCanvas.getHeight());
            callPath.lineTo(0, callCanvas.getHeight());
            Paint callPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            callPaint.setColor(GREEN_COLOR);
            callCanvas.drawPath(callPath, callPaint);
        }
        return callTriangle;
    }

    private Bitmap getWhiteCallTriangle() {
        if (whiteCallTriangle == null) {
            whiteCallTriangle = Bitmap.createBitmap(main.dp2px(14), main.dp2px(14), Bitmap.Config.ARGB_8888);
            final Canvas callCanvas = new Canvas(whiteCallTriangle);
            Path callPath = new Path();
            callPath.moveTo(0, callCanvas.getHeight());
            callPath.lineTo(callCanvas.getWidth() / 2, callCanvas.getHeight() / 4);
            callPath.lineTo(callCanvas.getWidth(), callCanvas.getHeight());
            callPath.lineTo(0, callCanvas.getHeight());
            Paint callPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            callPaint.setColor(Color.WHITE);
            callCanvas.drawPath(callPath, callPaint);
        }
        return whiteCallTriangle;
    }

    private Bitmap getPutTriangle() {
        // A mirror of the call triangle: base along the top and apex at three quarters of the
        // height, so it points down.
        if (putTriangle == null) {
            putTriangle = Bitmap.createBitmap(main.dp2px(14), main.dp2px(14), Bitmap.Config.ARGB_8888);
            final Canvas putCanvas = new Canvas(putTriangle);
            Path putPath = new Path();
            putPath.moveTo(0, 0);
            putPath.lineTo(putCanvas.getWidth() / 2, putCanvas.getHeight() - putCanvas.getHeight() / 4);
            putPath.lineTo(putCanvas.getWidth(), 0);
            putPath.lineTo(0, 0);
            Paint putPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            putPaint.setColor(RED_COLOR);
            putCanvas.drawPath(putPath, putPaint);
        }
        return putTriangle;
    }

    private Bitmap getWhitePutTriangle() {
        if (whitePutTriangle == null) {
            whitePutTriangle = Bitmap.createBitmap(main.dp2px(14), main.dp2px(14), Bitmap.Config.ARGB_8888);
            final Canvas putCanvas = new Canvas(whitePutTriangle);
            Path putPath = new Path();
            putPath.moveTo(0, 0);
            putPath.lineTo(putCanvas.getWidth() / 2, putCanvas.getHeight() - putCanvas.getHeight() / 4);
            putPath.lineTo(putCanvas.getWidth(), 0);
            putPath.lineTo(0, 0);
            Paint putPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            putPaint.setColor(Color.WHITE);
            putCanvas.drawPath(putPath, putPaint);
        }
        return whitePutTriangle;
    }

    private Pair<Integer, Integer> getTextBounds(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        // Width and height of the tight bounds around the drawn glyphs, not of the advance width.
        return new Pair<Integer, Integer>(rect.width(), rect.height());
    }

    /**
     * Draw current asset rate on right side of the screen
     *
     * @param canvas - canvas
     */
    private void drawCurrentValue(Canvas canvas) {
        if (currentValuePaint == null) {
            currentValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            currentValuePaint.setTextSize(main.dp2px(16));
            currentValuePaint.setColor(Color.WHITE);
            currentValuePaint.setFakeBoldText(true);
            if (boldTypeface == null) {
                boldTypeface = Typeface.createFromAsset(main.getAssets(), "Roboto-Bold.ttf");
            }
            currentValuePaint.setTypeface(boldTypeface);
        }
        if (currentLinePaint == null) {
            currentLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            currentLinePaint.setStyle(Paint.Style.STROKE);
            currentLinePaint.setColor(Color.WHITE);
            currentLinePaint.setStrokeWidth(main.dp2px(2));
        }
        if (currentLineGlowPaint == null) {
            currentLineGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            currentLineGlowPaint.setColor(Color.WHITE);
            currentLineGlowPaint.setStrokeWidth(main.dp2px(2));
            currentLineGlowPaint.setMaskFilter(new BlurMaskFilter(main.dp2px(4), BlurMaskFilter.Blur.NORMAL));
        }
        // rateToY maps the latest value to mid-height, so this line and its label always sit at
        // the vertical centre.
        float y = rateToY(points.get(points.size() - 1).value);
        String rateMark = String.format("%1.6f", points.get(points.size() - 1).value);
        final Bitmap currentRateBitmap = cache.getCvText(main, rateMark, currentValuePaint, "current");
        Bitmap currentBgBitmap;
        // Green when the latest value is at least the previous one or is the only one, red when
        // lower.
        if (points.size() < 2 || points.get(points.size() - 1).value >= points.get(points.size() - 2).value) {
            currentBgBitmap = cache.getValueBackground(Color.GREEN, main.dp2px(100), currentRateBitmap.getHeight() + main.dp2px(20), main.dp2px(8));
        } else {
            currentBgBitmap = cache.getValueBackground(Color.RED, main.dp2px(100), currentRateBitmap.getHeight() + main.dp2px(20), main.dp2px(8));
        }
        // Both line paints take the pulsing cvAlpha, so the line fades between 4 and 220 every
        // frame.
        currentLinePaint.setAlpha(cvAlpha);
        currentLineGlowPaint.setAlpha(cvAlpha);
        // Skips the line and label if the centre is within 4 dp of the top edge, which happens
        // only on a very short surface.
        if (y > main.dp2px(4)) {
            canvas.drawLine(0, y, parent.getWidth(), y, currentLinePaint);
            canvas.drawLine(0, y, parent.getWidth(), y, currentLineGlowPaint);
            canvas.drawBitmap(currentBgBitmap, parent.getWidth() - currentBgBitmap.getWidth(), y - currentBgBitmap.getHeight() / 2, bitmapPaint);
            canvas.drawBitmap(currentRateBitmap, parent.getWidth() - currentBgBitmap.getWidth() / 2 - currentRateBitmap.getWidth() / 2, y - currentValuePaint.getTextSize() / 2 - main.dp2px(1), bitmapPaint);
        }
    }

    public void onScale(float scaleFactor) {
        int oldPxInMillis = pxInMillis;
        // pxInMillis is used as milliseconds per pixel, so a factor above 1 zooms in. The result
        // is truncated and must stay at least 1, because timeToX and moveGraph divide integers by
        // it.
        pxInMillis = (int) (pxInMillis / scaleFactor);
        // Scales offset by old over new so that offset * pxInMillis, and with it the left time,
        // stays about the same. Example: 16 → 8 turns offset 100 into 200.
        offset /= pxInMillis * 1f / oldPxInMillis;
    }

    public void addPoint(Point point) {
        synchronized (points) {
            // The first point is stored directly, because a walk needs a stored point to start
            // from.
            if (points.isEmpty()) {
                points.add(point);
            } else if (goalPoint == null) {
                // With no walk pending, the list is sorted and the new point becomes the goal. The
                // running point starts 35 ms after the last stored point, at the interpolated
                // value.
                Collections.sort(points, timeComparator);
                goalPoint = point;
                runningPoint = new Point();
                runningPoint.time = points.get(points.size() - 1).time + ANIMATION_STEP;
                runningPoint.value = getRateForTime(points.get(points.size() - 1), goalPoint, runningPoint.time);
            } else if (point.time > goalPoint.time) {
                // A goal that the walk has reached is stored already.
                if (runningPoint != null) {
                    Point p = new Point();
                    p.time = goalPoint.time;
                    p.value = goalPoint.value;
                    points.add(p);
                }
                // Clearing both and recursing sends the point through the branch above, so the
                // next walk starts from the goal just stored.
                runningPoint = null;
                goalPoint = null;
                addPoint(point);
            } else if (point.time == goalPoint.time) {
                if (runningPoint == null) {
                    searchAndReplacePoint(point);
                }
                goalPoint = point;
            } else if (point.time < goalPoint.time) {
                // An older time overwrites the value of a stored point with exactly that time, and
                // does nothing if there is none.
                searchAndReplacePoint(point);
            }
        }
    }

    private boolean searchAndReplacePoint(Point point) {
        // Only the first point with a matching time is changed.
        for (Point p : points) {
            if (p.time == point.time) {
                p.value = point.value;
                return true;
            }
        }
        return false;
    }

    public void initGraph(List<Point> newPoints) {
        synchronized (points) {
            // Sorts the caller's list in place and appends it to points without clearing them, so
            // clear() must come first when replacing the data.
            Collections.sort(newPoints, timeComparator);
            points.addAll(newPoints);
            findMinMax();
        }
    }

    /**
     * This list is also the lock object. Its own methods lock the same wrapper, so single calls
     * such as get() wait while a synchronized block holds it.
     */
    private List<Point> points = Collections.synchronizedList(new ArrayList<Point>());

    /**
     * Milliseconds per pixel: x = (time - left time) / pxInMillis.
     */
    private int pxInMillis = 250;
    private int binaryScale = 1;
    /**
     * Placeholder range used until findMinMax finds a visible point.
     */
    private double maxRate = 143;
    private double minRate = 142;

    private Comparator<Point> timeComparator = new Comparator<Point>() {
        @Override
        public int compare(Point lhs, Point rhs) {
            // Orders points by ascending time. The scaled difference is rounded, and its sign
            // gives the order.
            return Math.round((lhs.time - rhs.time) * 1000000);
        }
    };

    private Comparator<Point> rateComparator = new Comparator<Point>() {
        @Override
        public int compare(Point lhs, Point rhs) {
            // Values closer than 0.0000005 compare as equal, since the difference is scaled by a
            // million and rounded.
            return (int) Math.round((lhs.value - rhs.value) * 1000000);
        }
    };

    private void findMinMax() {
        synchronized (points) {
            List<Point> visiblePoints = new ArrayList<Point>();
            for (Point p : points) {
                // Only points strictly inside the window count, so a point exactly on an edge is
                // ignored.
                if (p.time > getLeftTime() && p.time < getRightTime()) {
                    visiblePoints.add(p);
                }
            }
            // With nothing visible, the previous range is kept.
            if (visiblePoints.isEmpty()) {
                return;
            }

            maxRate = Collections.max(visiblePoints, rateComparator).value;
            minRate = Collections.min(visiblePoints, rateComparator).value;

            // Pads by half the visible range on each side, or by 0.01 when every visible value is
            // equal. Example: values from 1.1000 to 1.1010 become 1.0995 to 1.1015.
            double gap;
            if (maxRate != minRate) {
                gap = (maxRate - minRate) * 0.5;
            } else {
                gap = 0.01;
            }
            maxRate += gap;
            minRate -= gap;
        }

        double last = points.get(points.size() - 1).value;
        // This runs every frame, while the running point is in the list, so the choice follows the
        // animated value.
        isFirstLine = last > (maxRate + minRate) / 2;
    }

    private float timeToX(long time) {
        // The subtraction and division are done on integers, so x is always a whole pixel.
        return (time - getLeftTime()) / pxInMillis;
    }

    private float rateToY(double rate) {
        double last = points.get(points.size() - 1).value;
        int h = parent.getHeight();
        // Without a usable range, every rate maps to mid-height.
        if (maxRate == minRate || last == minRate || last == maxRate) {
            return h * 0.5f;
        }

        // Each branch maps the latest value to h / 2. Example: with h 1000, min 1.0995 and last
        // 1.1010, rate 1.0995 maps to 1000 and max 1.1015 to about 333.
        if (isFirstLine) {
            //Rate should be in bottom of the screen
            return (float) (h - h * (rate - minRate) / 2 / (last - minRate));
        } else {
            //Rate should be on top of screen
            return (float) (h / 2 - h * (rate - last) / 2 / (maxRate - last));
        }
    }

    private double yToRate(float y) {
        double last = points.get(points.size() - 1).value;
        if (maxRate == minRate || last == minRate || last == maxRate) {
            // For the same degenerate range, the inverse returns minRate for any y.
            return minRate;
        }
        double h = parent.getHeight();
        if (isFirstLine) {
            // Inverse of the first branch of rateToY: y = h gives minRate, y = h / 2 gives the
            // latest value.
            return minRate + (2 * (h - y) * (last - minRate) / h);
        } else {
            // Inverse of the second branch: y = h / 2 gives the latest value and y = 0 gives
            // maxRate.
            return last + (h - 2 * y) * (maxRate - last) / h;
        }
    }

    public void setTime2Purchase(long time2Purchase) {
        this.time2Purchase = time2Purchase;
    }

    private long getLeftTime() {
        // Requires at least one stored point.
        return points.get(0).time + Math.round(offset * pxInMillis);
    }

    private long getRightTime() {
        // The window covers exactly the view width times the milliseconds per pixel.
        return getLeftTime() + Math.round(parent.getWidth() * pxInMillis);
    }

    private double getRateForTime(Point point1, Point point2, long time) {
        // Linear interpolation through both points. Example: (1000, 1.0) and (2000, 2.0) at time
        // 1500 give (-500 - 1000) / -1000 = 1.5.
        return ((point1.value * (time - point2.time) + (point2.value * (point1.time - time))) / (point1.time - point2.time));
    }

    public double getCurrentRate() {
        // Reads the last stored point. Because of the list's lock, it never sees the running point
        // that draw() appends for one frame.
        return points.get(points.size() - 1).value;
    }

    public void clear() {
        // Resets the data and the scroll position, but not the animations, active bets, win streak
        // or zoom.
        synchronized (points) {
            runningPoint = null;
            goalPoint = null;
            points.clear();
            activeExpiration = 0;
            offset = 0;
        }
    }

    private GraphDrawingCache cache = new GraphDrawingCache();

    public synchronized void setActiveBets(List<Bet> activeBets) {
        // The given list is copied into the thread's own list, so later changes to the caller's
        // list do not reach the drawing.
        this.activeBets.clear();
        this.activeBets.addAll(activeBets);
    }
}
