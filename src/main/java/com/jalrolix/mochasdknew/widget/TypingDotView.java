/*
 * Draws a row of dots that bounce up and back down in turn, optionally followed by suffix text, as
 * a typing indicator. XML attributes, or built-in defaults for the code-only constructor, set
 * sizes, colors, timing and the dot count; paints and one ValueAnimator per dot are then built
 * from them. Each animator writes its dot's current lift into arrayCurrentDy, and onDraw reads
 * those values and calls invalidate to keep redrawing. start launches the animators staggered by
 * timeOffset, and each one restarts timeIdle after it ends. stop cancels and drops them and hides
 * the dots, and resetAndStart runs stop and then start.
 */
package com.jalrolix.mochasdknew.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.jalrolix.mochasdknew.R;

public class TypingDotView extends View {
    /**
     * Set by stop and cleared by start. While it is true, onDraw returns early and the animator
     * listeners neither record values nor schedule restarts.
     */
    private boolean isStop = false;

    private Paint paintDotOne;
    private Paint textPaint;

    //THUOCTINH

    //Duration Animation
    private int durationAnimation;
    private int colorDot;
    private int colorText;
    private int colorBackground;
    private int textSize;
    private float radiusDot;
    /**
     * Peak upward offset of a dot in pixels. Each animator runs from 0 up to this value and back
     * to 0, and onMeasure reserves twice this height.
     */
    private float maxHigh;
    private float speed;
    /**
     * Pause in milliseconds between the end of one dot's bounce and that dot's next start.
     */
    private long timeIdle;
    /**
     * Delay step in milliseconds for the first run: dot i waits timeOffset * i. With the default
     * of 500 and three dots, that gives 0, 500 and 1000 ms.
     */
    private int timeOffset;
    private LocationMode locationMode;
    /**
     * Fixed at construction, because arrayCurrentDy and arrayAnimation are sized from it.
     */
    private int numberDot;
    private String textSuffix;
    private String textPrefix;
    private float marginTextSuffix;
    private float marginDot;
    /**
     * Font descent of textPaint, added to the vertical center to give the text baseline. It stays
     * 0 when there is no suffix.
     */
    private float decentText;

    /**
     * One animator per dot. stop clears the entries and start replaces the whole array, which is
     * how a pending restart can tell that it is stale.
     */
    private ValueAnimator[] arrayAnimation;
    /**
     * Current lift of each dot in pixels, written by the animators and subtracted from the center
     * y in onDraw.
     */
    private float[] arrayCurrentDy;

    private boolean isUpOne;
    private boolean isUpTwo;
    private boolean isUpThree;
    private float currentHighOne;
    private float currentHighTwo;
    private float currentHighThree;
    private long timeOneFinish;
    private long timeTwoFinish;
    private long timeThreeFinish;
    private boolean isStartTwo;
    private boolean isStartThree;
    private boolean[] arrayBoolean;

    /**
     * Builds the paints before the defaults are filled in, so initDefault recolors the dot paint
     * afterwards. No animators exist until start is called.
     */
    public TypingDotView(Context context) {
        super(context);
        initPaint();
        initDefault();
    }

    /**
     * Attributes are read first because init sizes its arrays and configures its paints from them.
     */
    public TypingDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttribute(attrs, context, 0);
        init();
    }

    public TypingDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttribute(attrs, context, defStyleAttr);
        init();
    }

    /**
     * The order matters: initPaint needs the colors and text size, the array needs numberDot, and
     * the descent needs the configured textPaint.
     */
    private void init() {
        initPaint();
        arrayCurrentDy = new float[numberDot];
        intAnimation();
        if (textSuffix != null) {
            decentText = textPaint.getFontMetrics().descent;
        }
    }


    private void initPaint() {
        paintDotOne = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDotOne.setStyle(Paint.Style.FILL);
        paintDotOne.setColor(colorDot);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(colorText);
    }

    private void getAttribute(AttributeSet attrs, Context context, int defStyleAttr) {
        // The TypedArray must be recycled once all values are read, which happens at the end of
        // this method.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MSTypingView, defStyleAttr, 0);
        durationAnimation = ta.getInteger(R.styleable.MSTypingView_ms_durationAnimationDot, 1000);
        colorDot = ta.getColor(R.styleable.MSTypingView_ms_colorDot, Color.BLACK);
        colorText = ta.getColor(R.styleable.MSTypingView_ms_textColorDot, Color.BLACK);
        textSize = ta.getDimensionPixelSize(R.styleable.MSTypingView_ms_textSizeDot, getResources().getDimensionPixelSize(R.dimen.ms_text_typing_size));
        colorBackground = ta.getColor(R.styleable.MSTypingView_ms_colorBackground, Color.WHITE);
        speed = ta.getFloat(R.styleable.MSTypingView_ms_speed, 2);
        // maxHigh is read as a plain integer number of pixels, while radiusDot below is a
        // dimension whose default of 3 is also in pixels.
        maxHigh = ta.getInteger(R.styleable.MSTypingView_ms_maxHigh, 50);
        radiusDot = ta.getDimensionPixelSize(R.styleable.MSTypingView_ms_radiusDot, 3);
        timeIdle = ta.getInteger(R.styleable.MSTypingView_ms_timeIdle, 1000);
        numberDot = ta.getInt(R.styleable.MSTypingView_ms_numberDot, 3);
        marginDot = ta.getDimensionPixelSize(R.styleable.MSTypingView_ms_marginDot, getResources().getDimensionPixelSize(R.dimen.ms_margin_dot));
        timeOffset = ta.getInt(R.styleable.MSTypingView_ms_timeOffset, 500);
        // The attribute is an index into LocationMode.values(): 0 is CENTER, 1 is TOP and 2 is
        // BOTTOM. Any other value throws ArrayIndexOutOfBoundsException.
        locationMode = LocationMode.values()[ta.getInt(R.styleable.MSTypingView_ms_locationMode, 0)];
        textSuffix = ta.getString(R.styleable.MSTypingView_ms_textSuffix);
        marginTextSuffix = ta.getDimensionPixelSize(R.styleable.MSTypingView_ms_marginTextSuffix,
                getResources().getDimensionPixelSize(R.dimen.ms_margin_text_suffix));
        ta.recycle();
    }

    private void initDefault() {

        colorDot = Color.BLACK;
        colorBackground = Color.WHITE;
        durationAnimation = 500;
        radiusDot = getContext().getResources().getDimensionPixelSize(R.dimen.ms_radius_dot);
        maxHigh = 15;
        timeIdle = 500;
        numberDot = 3;
        arrayCurrentDy = new float[numberDot];

        isUpOne = true;
        isUpTwo = true;
        isUpThree = true;
        speed = 1;
        marginDot = getResources().getDimensionPixelSize(R.dimen.ms_margin_dot);
        paintDotOne.setColor(colorDot);
        textPaint.setColor(colorText);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isStop) return;
        float cX = 0;
        int hViewInCenter = getHeight() / 2;
        for (int i = 0; i < numberDot; i++) {
            // Each center lies one diameter plus one margin from the previous one. With radius 3,
            // margin 4 and no padding, the centers fall at x = 3, 13 and 23.
            cX = getPaddingLeft() + radiusDot * (2 * i + 1) + marginDot * (i);
            // Subtracting the lift from the middle of the view moves a dot upward as its animated
            // value grows.
            canvas.drawCircle(cX, hViewInCenter - arrayCurrentDy[i], radiusDot, paintDotOne);
        }
        if (!TextUtils.isEmpty(textSuffix)) {
            // The text starts marginTextSuffix after the right edge of the last dot, the same
            // width onMeasure adds up. With the example above, that edge is at 26.
            canvas.drawText(textSuffix, getPaddingLeft() + radiusDot * 2 * numberDot + marginDot * (numberDot - 1) + marginTextSuffix,
                    hViewInCenter + decentText, textPaint);
        }
        // The animators do not invalidate the view, so this call keeps frames coming. Once isStop
        // is set, the early return ends the loop.
        invalidate();
    }

    private void intAnimation() {
        arrayAnimation = new ValueAnimator[numberDot];
        for (int i = 0; i < arrayAnimation.length; i++) {
            // The motion is linear over keyframes 0, maxHigh and 0. With a duration of 1000 ms and
            // maxHigh 50, a dot peaks at 50 after 500 ms and lands at 1000 ms.
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, maxHigh, 0);
            valueAnimator.setInterpolator(new LinearInterpolator());
            final int finalI = i;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (isStop) return;
                    arrayCurrentDy[finalI] = (float) animation.getAnimatedValue();
                    String.valueOf(arrayCurrentDy[finalI]);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isStop) return;
                    // Clearing the delay keeps the initial stagger from repeating, so later runs
                    // are spaced only by timeIdle.
                    valueAnimator.setStartDelay(0);
                    TypingDotView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A restart posted before stop or start is dropped unless this exact
                            // animator is still in the array, so a discarded animator never comes
                            // back.
                            if (isStop || arrayAnimation[finalI] != valueAnimator) return;
                            valueAnimator.start();
                        }
                    }, timeIdle);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.setDuration(durationAnimation);
            arrayAnimation[i] = valueAnimator;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getSuggestedMinimumWidth();
        getSuggestedMinimumHeight();

        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // Width is padding + numberDot dot diameters + (numberDot - 1) margins + text width + marginTextSuffix.
        // Height is padding + one diameter + twice maxHigh. The float results are truncated to int by
        // +=. For radius 3, margin 4 and no suffix, the width is 26 + marginTextSuffix.
        int wSize = getPaddingLeft() + getPaddingRight();
        int hSize = getPaddingTop() + getPaddingBottom();
        Rect bounds = new Rect();
        // Without a suffix, bounds stays empty (width 0), but marginTextSuffix is still added.
        if (textSuffix != null) {
            textPaint.getTextBounds(textSuffix, 0, textSuffix.length(), bounds);
        }
        wSize += radiusDot * 2 * numberDot + marginDot * (numberDot - 1);
        wSize += bounds.width();
        wSize += marginTextSuffix;
        // With radius 3 and maxHigh 50, the height is 6 + 100 = 106 pixels plus padding.
        hSize += radiusDot * 2 + maxHigh * 2;

        // Only EXACTLY takes the parent's size. AT_MOST and UNSPECIFIED both use the content size
        // computed above, without clamping.
        int width;
        int height;

        //Measure Width
        if (specModeWidth == MeasureSpec.EXACTLY) {
            //Must be this size
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            //Be whatever you want
            width = wSize;
        }

        //Measure Height
        if (specModeHeight == MeasureSpec.EXACTLY) {
            //Must be this size
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            //Be whatever you want
            height = hSize;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * Cancels everything through stop, clears the per-dot state, and then builds and launches new
     * animators through start.
     */
    public void resetAndStart() {
        stop();
        isUpOne = true;
        isUpTwo = true;
        isUpThree = true;
        timeOneFinish = 0;
        timeTwoFinish = 0;
        timeThreeFinish = 0;
        isStartTwo = false;
        isStartThree = false;

        currentHighOne = 0;
        currentHighTwo = 0;
        currentHighThree = 0;
        start();
    }

    public void stop() {
        // Set before cancelling, because cancel also fires onAnimationEnd, which then returns
        // early instead of posting a restart.
        isStop = true;
        // arrayAnimation is null when the code-only constructor was used and start has not run
        // yet.
        if (arrayAnimation != null) {
            for (int i = 0; i < arrayAnimation.length; i++) {
                if (arrayAnimation[i] != null) {
                    arrayAnimation[i].cancel();
                    arrayAnimation[i] = null;
                }
                arrayCurrentDy[i] = 0;
            }
        }
        isUpOne = true;
        isUpTwo = true;
        isUpThree = true;
        timeOneFinish = 0;
        timeTwoFinish = 0;
        timeThreeFinish = 0;
        isStartTwo = false;
        isStartThree = false;

        currentHighOne = 0;
        currentHighTwo = 0;
        currentHighThree = 0;
    }

    public void start() {
        // The animators are rebuilt on each start, so changes to the duration or maxHigh take
        // effect here.
        intAnimation();
        isStop = false;
        for (int i = 0; i < numberDot; i++) {
            // Stagger for the first run only; onAnimationEnd clears the delay afterwards.
            arrayAnimation[i].setStartDelay(timeOffset * i);
            arrayAnimation[i].start();
        }
        // Restarts the onDraw loop, which ended when isStop was set.
        invalidate();
    }

    public int getColorDot() {
        return colorDot;
    }

    public void setColorDot(int colorDot) {
        this.colorDot = colorDot;
        // The paint is updated at once, so the next frame uses the new color.
        paintDotOne.setColor(colorDot);
    }

    public int getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(int colorBackground) {
        this.colorBackground = colorBackground;
    }

    public int getDurationAnimation() {
        return durationAnimation;
    }

    /**
     * The new duration applies to animators built by the next start.
     */
    public void setDurationAnimation(int durationAnimation) {
        this.durationAnimation = durationAnimation;
    }

    public float getRadiusDot() {
        return radiusDot;
    }

    /**
     * The new radius is used by the next draw and measure, but no new layout is requested here.
     */
    public void setRadiusDot(float radiusDot) {
        this.radiusDot = radiusDot;
    }

    public float getMaxHigh() {
        return maxHigh;
    }

    /**
     * The new height applies to animators built by the next start and to the next measure.
     */
    public void setMaxHigh(float maxHigh) {
        this.maxHigh = maxHigh;
    }

    public long getTimeIdle() {
        return timeIdle;
    }

    /**
     * Read each time a run ends, so it applies from the next cycle.
     */
    public void setTimeIdle(long timeIdle) {
        this.timeIdle = timeIdle;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }


    /**
     * Where the dots sit in the view (attribute ms_locationMode, by index).
     */
    public enum LocationMode {
        CENTER, TOP, BOTTOM
    }
}
