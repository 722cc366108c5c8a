/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the follows
 * flags, the two ratios and an ancestor id from XML attributes into final fields, so they are
 * fixed for the view's life. onMeasure takes the content space left by the incoming specs after
 * padding and may shrink it to a fraction of a chosen ancestor's size. It then passes rebuilt
 * specs to ImageView.onMeasure, either deriving one side from the other or fitting the drawable
 * into both, depending on the flags. With no drawable, no intrinsic size or no flag set, the
 * incoming specs pass through unchanged.
 */
package com.mivorio.dev911388.app1043810;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of the follows attribute; when both flags are set, onMeasure fits the
     * drawable into both sides instead of deriving one from the other.
     */
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    /**
     * Fractions of the ancestor's width and height. Both default to 1, and when both are 1 the
     * ancestor cap is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read once here, and the TypedArray must be recycled after the last read,
        // as it is below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1: height follows width, bit 2: width follows height
        final int follows = a.getInt(R.styleable.AspectRatioImageView_follows, 0);
        // Example: follows = 3 sets both flags, 1 sets only heightFollowsWidth, and 0 sets
        // neither.
        heightFollowsWidth = (follows & 1) == 1;
        widthFollowsHeight = (follows & 2) == 2;
        // View.NO_ID means no ancestor cap; an id that matches no ancestor also leaves the size
        // uncapped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the dimensions they have specified on layout
        final int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int mWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int mHeightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Figure out how much padding they have
        final int mPaddingWidth = getPaddingLeft() + getPaddingRight();
        final int mPaddingHeight = getPaddingTop() + getPaddingBottom();

        // Set defaults to begin
        double mReturnedWidth = mWidthSpecSize - mPaddingWidth;
        double mReturnedHeight = mHeightSpecSize - mPaddingHeight;

        // Limit the size to a fraction of the ancestor with the given id
        if (parentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            View ancestor = (View) getParent();
            while (ancestor != null) {
                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        int parentWidth;
                        int parentHeight;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the measured
                        // width, which is 0 if the ancestor has not been measured yet.
                        if (layoutParams.width > 0) {
                            parentWidth = layoutParams.width;
                        } else {
                            parentWidth = ancestor.getMeasuredWidth();
                        }
                        if (layoutParams.height > 0) {
                            parentHeight = layoutParams.height;
                        } else {
                            parentHeight = ancestor.getMeasuredHeight();
                        }
                        // Example: ancestor width 1000, widthRatio 0.5 and horizontal padding 20
                        // give 480; a spec of 700 leaves 680, which is capped to 480. A cap of
                        // zero or less is ignored, and the cap only ever shrinks the size.
                        double widthAdjust = parentWidth * widthRatio - mPaddingWidth;
                        double heightAdjust = parentHeight * heightRatio - mPaddingHeight;
                        if (widthAdjust > 0 && mReturnedWidth > widthAdjust) {
                            mReturnedWidth = widthAdjust;
                        }
                        if (heightAdjust > 0 && mReturnedHeight > heightAdjust) {
                            mReturnedHeight = heightAdjust;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even when that ancestor
                    // has no layout params and nothing gets capped.
                    break;
                }
                // The window root's parent is no view, and there the walk ends.
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            }
        }

        // Get Drawable - Make sure not null
        Drawable mDrawable = getDrawable();
        if (mDrawable != null) {
            if (heightFollowsWidth && widthFollowsHeight) {
                // Fit the drawable into the available width and height, keeping its aspect ratio
                double drawableWidth = mDrawable.getIntrinsicWidth();
                double drawableHeight = mDrawable.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no natural
                // size, so those are measured normally.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale keeps the drawable inside both sides. Example: 400 by 300
                    // available and a 200 by 100 drawable give scales 2 and 3, so 2 is used and
                    // the view becomes 400 by 200 plus padding.
                    double ratio = Math.min(Math.abs(mReturnedWidth / drawableWidth), Math.abs(mReturnedHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY makes
                    // ImageView take these sizes whatever the parent asked for.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * ratio + 0.5) + mPaddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (drawableHeight * ratio + 0.5) + mPaddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFollowsWidth) {
                // Width is given, get height from Aspect Ratio
                double drawableWidth = mDrawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = mDrawable.getIntrinsicHeight();
                    // Example: width 300 and a 640 by 480 drawable give height 300 * 480 / 640 =
                    // 225. The height is sent as EXACTLY, so it overrides the parent's height
                    // spec.
                    double mScaledHeight = mReturnedWidth * drawableHeight / drawableWidth;
                    // The width keeps its mode, at the capped size when the ancestor capped it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (mReturnedWidth + 0.5) + mPaddingWidth, mWidthMode),
                            MeasureSpec.makeMeasureSpec((int) (mScaledHeight + 0.5) + mPaddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFollowsHeight) {
                // Height is given, get width from Aspect Ratio
                double drawableHeight = mDrawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = mDrawable.getIntrinsicWidth();
                    // Mirrors the branch above. Example: height 200 and a 640 by 480 drawable give
                    // width 200 * 640 / 480 = 266.67, rounded to 267; the height keeps its
                    // incoming mode.
                    double mScaledWidth = mReturnedHeight * drawableWidth / drawableHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (mScaledWidth + 0.5) + mPaddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (mReturnedHeight + 0.5) + mPaddingHeight, mHeightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither follows the other, measure normally
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
