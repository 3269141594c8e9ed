package com.lanvino.common.customelements.internal.views.buttons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StyleableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Custom button which can be selected in two states: ACTIVE and IDLE.
 * Idle state is always the default for the button.
 * Button has two types of states: one for the text color and one for the main icon.
 * If the main icon needs its colors to change, a second summed drawable must also be provided.
 * <p/>
 * Button also provides one overlay icon which will be constantly on a top of the main icon.
 * This icon should have two states: OVERLAY_IDLE and OVERLAY_ACTIVE.
 * All overlays should be colored in BRAND_CONTRAST color, making it visible on top of a main icon.
 * Only a two-state color can be used here, and no summed drawable can be provided.
 * Animation can scale two states into each other in the case need be.
 * Just make sure that source and target dimensions of both idle and active states are equal.
 * <p/>
 * Button text can be displayed on five different positions: top, bottom, start, end and hidden.
 * <p/>
 * Button itself has three styleable colors: text, icon in idle state and icon in active state.
 */
public class TwoStateButton extends FrameLayout {

    private static final String TAG = TwoStateButton.class.getSimpleName();

    /**
     * These values must match the integers of the text_location attribute.
     * readTextLocationConstant rejects anything else.
     */
    public static final int TEXT_LOC_TOP = 0;
    public static final int TEXT_LOC_BOTTOM = 1;
    public static final int TEXT_LOC_START = 2;
    public static final int TEXT_LOC_END = 3;
    public static final int TEXT_HIDDEN = 4;

    private View.OnClickListener mClickListener;

    private ImageView mMainIconView;
    private ImageView mOverlayIconView;
    private TextView mTextView;

    private BoundsAnimation mAnimation;
    private static final int ANIM_DURATION = 300;

    @ViewDebug.ExportedProperty(category = "drawing")
    private boolean mIsActive; // If you change the state, you must also call update()!
    private Drawable mMainIconIdle;
    private Drawable mMainIconActive;
    private Drawable mOverlayIcon;

    @ColorInt
    private int mTextColor;
    private ColorStateList mTextColorStatesIdle;
    private ColorStateList mTextColorStatesActive;

    @ColorInt
    private int mIconColorIdle;
    @ColorInt
    private int mIconColorActive;
    @ColorInt
    private int mBackgroundColor;

    @TextLocation
    private int mTextLocation;

    private Runnable mShowOverlayRunnable;

    /**
     * Per-instance rather than static because init rewrites the gravity of the overlay and text
     * params. Shared params would carry one button's gravity into every other button.
     */
    private final FrameLayout.LayoutParams PARAMS_MAIN_ICON = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
    private final FrameLayout.LayoutParams PARAMS_OVERLAY_ICON = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.START);
    private final FrameLayout.LayoutParams PARAMS_TEXT = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM);

    @Deprecated
    private TwoStateButton(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public TwoStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public TwoStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TwoStateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Order matters here. Attributes are read and the array is recycled before setupDrawables
     * wraps the icons, and update() runs only after the views exist. Throws if either main icon is
     * missing, or if the text location or a color index is invalid.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoStateButton, defStyleAttr, defStyleRes);

        // Setup defaults and drawables
        mTextLocation = readTextLocationConstant(a);
        mMainIconIdle = a.getDrawable(R.styleable.TwoStateButton_main_icon_idle);
        mMainIconActive = a.getDrawable(R.styleable.TwoStateButton_main_icon_active);
        mOverlayIcon = a.getDrawable(R.styleable.TwoStateButton_overlay_icon);
        PARAMS_OVERLAY_ICON.gravity = readGravity(a); // Using parameters already as an argument

        // Some sanity checks
        if (mMainIconIdle == null || mMainIconActive == null) {
            throw new RuntimeException("Cannot use null-values for main icon states!");
        }

        if (mOverlayIcon == null) {
            Log.i(TAG, "Not using overlay for this button.");
        }

        // Read color names
        if (isInEditMode()) {
            mTextColor = Color.BLUE;
            mIconColorIdle = Color.WHITE;
            mIconColorActive = Color.YELLOW;
            mBackgroundColor = Color.TRANSPARENT;
        } else {
            ESetting textColorSetting = readSettingsColor(a, R.styleable.TwoStateButton_text_color_name, ESetting.ColorBrandDefault);
            mTextColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(textColorSetting));

            ESetting iconColorIdleSetting = readSettingsColor(a, R.styleable.TwoStateButton_icon_color_name_idle, ESetting.ColorWhite);
            mIconColorIdle = Coloring.get().decodeColor(Controllers.get().settings.getStr(iconColorIdleSetting));

            ESetting iconColorActiveSetting = readSettingsColor(a, R.styleable.TwoStateButton_icon_color_name_active, ESetting.ColorSelection);
            mIconColorActive = Coloring.get().decodeColor(Controllers.get().settings.getStr(iconColorActiveSetting));

            mBackgroundColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
        }

        a.recycle();

        setupDrawables();
        setupViews(context, attrs, defStyleAttr, defStyleRes);
        addViews();

        update(true, false);

        setClickable(true);
        // The internal delegate is installed through super, because the public setOnClickListener
        // override only stores the caller's listener. The toggle therefore always runs before that
        // listener.
        super.setOnClickListener(mClickDelegate);

        // Finish
        if (!isInEditMode() && ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Finished button initialization");
        }
    }

    /**
     * Sets the corner the overlay is anchored to and grows from. Unknown values fall back to
     * bottom-start, the same as the default 1.
     */
    private int readGravity(@NonNull TypedArray a) {
        // Attribute values: 0 = top start, 1 = bottom start, 2 = top end, 3 = bottom end
        int locTypeId = a.getInteger(R.styleable.TwoStateButton_anim_origin, 1);
        int gravity;
        switch (locTypeId) {
            case 0: gravity = Gravity.TOP | Gravity.START; break;
            case 2: gravity = Gravity.TOP | Gravity.END; break;
            case 3: gravity = Gravity.BOTTOM | Gravity.END; break;
            case 1:
            default: gravity = Gravity.BOTTOM | Gravity.START; break;
        }
        return gravity;
    }

    @TextLocation
    private int readTextLocationConstant(@NonNull TypedArray a) {
        //noinspection WrongConstant
        int textLocationId = a.getInteger(R.styleable.TwoStateButton_text_location, TEXT_HIDDEN);
        List<Integer> allowedLocValues = Arrays.asList(TEXT_LOC_TOP, TEXT_LOC_BOTTOM, TEXT_LOC_START, TEXT_LOC_END, TEXT_HIDDEN);
        if (allowedLocValues.contains(textLocationId)) {
            //noinspection WrongConstant
            return textLocationId;
        }
        throw new RuntimeException("Text location value must be one of the @TextLocation constants!");
    }

    private ESetting readSettingsColor(@NonNull TypedArray a, @StyleableRes int colorNameStyleableId, @NonNull ESetting defaultSetting) {
        try {
            // The default is passed as its index in AllowedColors.SETTINGS. If the default is not
            // in that array, indexOf gives -1, and a missing attribute then throws. Any failure is
            // rethrown with the same message.
            int defSettingIndex = Arrays.asList(AllowedColors.SETTINGS).indexOf(defaultSetting);
            int settingsIndex = a.getInteger(colorNameStyleableId, defSettingIndex);
            if (settingsIndex >= 0 && settingsIndex < AllowedColors.SETTINGS.length) {
                return AllowedColors.SETTINGS[settingsIndex];
            } else {
                throw new RuntimeException("Color name must be a valid color index from AllowedColors array!");
            }
        } catch (Exception ignored) {
            // Something bad happened!
            throw new RuntimeException("Color name must be a valid color index from AllowedColors array!");
        }
    }

    private void setupDrawables() {
        mTextColorStatesIdle = ColorStateList.valueOf(mTextColor);
        // Active text reuses the active icon color; there is no separate active text color.
        mTextColorStatesActive = ColorStateList.valueOf(mIconColorActive);

        // This dimmed plain background is kept only in edit mode. Otherwise it is replaced just
        // below.
        Drawable buttonBackground = new ColorDrawable(dimColor(mBackgroundColor));

        if (!isInEditMode()) {
            buttonBackground = Coloring.get().createBackgroundDrawable(0, mBackgroundColor, 0, true);
            mTextColorStatesIdle = Coloring.get().createContrastStateColors(mTextColor, mBackgroundColor);
            mTextColorStatesActive = Coloring.get().createContrastStateColors(mIconColorActive, mBackgroundColor);

            mMainIconIdle = Coloring.get().createContrastStateDrawable(mIconColorIdle, mBackgroundColor, true, mMainIconIdle);
            mMainIconActive = Coloring.get().createContrastStateDrawable(mIconColorActive, mBackgroundColor, true, mMainIconActive);

            if (mOverlayIcon != null) {
                // Overlay may be of any color, but we'll re-color the overlay icon in both states
                int contrastColor = Coloring.get().getContrastColor(mBackgroundColor);
                Drawable clickedOverlay = Coloring.get().colorDrawable(mOverlayIcon, contrastColor);
                //noinspection ConstantConditions
                mOverlayIcon = Coloring.get().createMultiStateDrawable(mOverlayIcon, clickedOverlay, mOverlayIcon, true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(buttonBackground);
        } else {
            setBackgroundDrawable(buttonBackground);
        }
    }

    /**
     * Every child receives the button's own attribute set and style, so attributes declared on the
     * button are also read by each child.
     */
    private void setupViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Setup main icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMainIconView = new ImageView(context, attrs, defStyleAttr, defStyleRes);
        } else {
            mMainIconView = new ImageView(context, attrs, defStyleAttr);
        }

        // Setup overlay icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mOverlayIconView = new ImageView(context, attrs, defStyleAttr, defStyleRes);
        } else {
            mOverlayIconView = new ImageView(context, attrs, defStyleAttr);
        }

        // Setup text view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTextView = new TextView(context, attrs, defStyleAttr, defStyleRes);
        } else {
            mTextView = new TextView(context, attrs, defStyleAttr);
        }

        // Some parameters / adjustments
        mMainIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mOverlayIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    private void addViews() {
        // Children are added only when the button has none yet. A hidden text view is never added
        // at all.
        if (getChildCount() == 0) {
            if (mTextLocation != TEXT_HIDDEN) {
                PARAMS_TEXT.gravity = getTextGravity();
                addView(mTextView, PARAMS_TEXT);
            }
            addView(mMainIconView, PARAMS_MAIN_ICON);
            addView(mOverlayIconView, PARAMS_OVERLAY_ICON);
        }

        // Resulting stacking order: text at the bottom, main icon above it, overlay on top.
        mTextView.bringToFront();
        mMainIconView.bringToFront();
        mOverlayIconView.bringToFront();

        // Always initialize views as idle overlay state
        mOverlayIconView.getLayoutParams().width = 0;
        mOverlayIconView.getLayoutParams().height = 0;
    }

    private void update(boolean invalidate, boolean animate) {
        if (mIsActive) {
            mMainIconView.setImageDrawable(mMainIconActive);
            mTextView.setTextColor(mTextColorStatesActive);
        } else {
            mMainIconView.setImageDrawable(mMainIconIdle);
            mTextView.setTextColor(mTextColorStatesIdle);
        }

        if (mOverlayIcon != null) {
            mOverlayIconView.setImageDrawable(mOverlayIcon);
            updateOverlay(animate);
        }

        if (invalidate) {
            this.postInvalidate();
        }
    }

    /**
     * Despite the name, this returns true only when every View ancestor is VISIBLE. It also
     * returns true when there is no parent.
     */
    private boolean isAnyParentVisible() {
        ViewParent parent = getParent();
        while (parent instanceof View) {
            if (((View) parent).getVisibility() != View.VISIBLE) {
                return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE is pushed down to the children. Hiding the button leaves each child's own
        // visibility unchanged.
        if (visibility == View.VISIBLE) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(VISIBLE);
            }
        }
    }

    /**
     * In general the overlay size should be a small circle because we don't want to occlude
     * the whole button when the overlay is turned on. The problem is that the button animates only
     * on state change, and if you change it in onCreate, we cannot tell how big were its
     * dimensions. So the best we can do is wait until the view is properly measured and then
     * set the appropriate overlay size.
     */
    private void updateOverlay(final boolean animate) {
        // Clears any pending retry and ends the running animation first, so an older state cannot
        // overwrite this one.
        cancelAllAnimations();

        //noinspection ConstantConditions
        if (!isInEditMode() && getWidth() == 0 && getHeight() == 0) {
            mShowOverlayRunnable = new Runnable() {
                @Override
                public void run() {
                    updateOverlay(animate);
                }
            };

            // Only retry while the button and all of its parents are visible
            if (getVisibility() == View.VISIBLE && isAnyParentVisible()) {
                post(mShowOverlayRunnable);
            }
        } else {
            mShowOverlayRunnable = null;
            // The active overlay fills the button minus padding. For example, a 100x100 button
            // with 8 padding on every side gives an 84x84 overlay.
            int paddingHorizontal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    getPaddingStart() + getPaddingEnd() :
                    getPaddingLeft() + getPaddingRight();
            int paddingVertical = getPaddingTop() + getPaddingBottom();

            Point initialSize;
            Point targetSize;
            if (mIsActive) {
                initialSize = new Point(mOverlayIconView.getWidth(), mOverlayIconView.getHeight());
                targetSize = new Point(getWidth() - paddingHorizontal, getHeight() - paddingVertical);
            } else {
                initialSize = new Point(mOverlayIconView.getWidth(), mOverlayIconView.getHeight());
                targetSize = new Point(0, 0);
            }

            if (animate) {
                mAnimation = new BoundsAnimation(mOverlayIconView, initialSize, targetSize, ANIM_DURATION);
                mAnimation.start();
            } else {
                // The non-animated path still runs through the animator, but for 16 ms, about one
                // frame at 60 Hz.
                mAnimation = new BoundsAnimation(mOverlayIconView, initialSize, targetSize, 16);
                mAnimation.start();
            }

            postInvalidate();
        }
    }

    private void cancelAllAnimations() {
        removeCallbacks(mShowOverlayRunnable);
        if (mAnimation != null) {
            mAnimation.stop();
        }
        mAnimation = null;
    }

    private int getTextGravity() {
        switch (mTextLocation) {
            case TEXT_LOC_TOP: return Gravity.TOP;
            case TEXT_LOC_BOTTOM: return Gravity.BOTTOM;
            case TEXT_LOC_START: return Gravity.START;
            case TEXT_LOC_END: return Gravity.END;
            // TEXT_HIDDEN lands here, but in that case the text view is never added.
            default: return Gravity.CENTER;
        }
    }

    /**
     * Keeps the RGB and sets alpha to 144 of 255, about 56%. For example, 0xFF2196F3 becomes
     * 0x902196F3. Only the exact value TRANSPARENT is returned unchanged.
     */
    public int dimColor(int itemBackgroundColor) {
        if (itemBackgroundColor != Color.TRANSPARENT) {

        int dimLevel = 144; // max value is 255, meaning 'no dimming' / 'full alpha'
        int red = Color.red(itemBackgroundColor);
        int green = Color.green(itemBackgroundColor);
        int blue = Color.blue(itemBackgroundColor);
        return Color.argb(dimLevel, red, green, blue);
        } else {
            return itemBackgroundColor;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mClickListener = onClickListener;
    }

    private OnClickListener mClickDelegate = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The state flips before the caller's listener runs, so the listener already sees the
            // new value from isActive(). The listener receives the button, not the inner view.
            setActive(!isActive());
            if (mClickListener != null) {
                mClickListener.onClick(TwoStateButton.this);
            }
        }
    };

    @Override
    public CharSequence getContentDescription() {
        // With no description set, this yields "null" or "null:on".
        return String.valueOf(super.getContentDescription()) + (mIsActive ? ":on" : "");
    }

    @ViewDebug.ExportedProperty(category = "drawing")
    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        setActive(active, true);
    }

    public void setActive(boolean active, boolean animate) {
        // Always updates, even when the state is unchanged. That restarts the overlay animation
        // from its current size.
        mIsActive = active;
        update(true, animate);
    }

    /*
     * State saving
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        TwoStateButtonState state = new TwoStateButtonState(superState);
        state.setIsActive(isActive());
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Saving button state, " + state);
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Restoring button state from " + state);
        }
        // Restores the base view state first, then reapplies the active flag. Going through
        // setActive(boolean) means the restore animates the overlay.
        if (!(state instanceof TwoStateButtonState)) {
            super.onRestoreInstanceState(state);
        } else {
            TwoStateButtonState customState = (TwoStateButtonState) state;
            super.onRestoreInstanceState(customState.getSuperState());
            setActive(customState.isActive());
            postInvalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mShowOverlayRunnable != null && getVisibility() == View.VISIBLE && isAnyParentVisible()) {
            removeCallbacks(mShowOverlayRunnable);
            post(mShowOverlayRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending retry and ends animations so nothing keeps resizing the overlay after
        // detach.
        super.onDetachedFromWindow();
        cancelAllAnimations();
    }
}
