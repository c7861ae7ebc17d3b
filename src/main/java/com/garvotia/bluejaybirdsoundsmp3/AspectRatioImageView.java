package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Accommodates cases where the screen needs to be logically divided (eg. two square panels) and images need to scale accordingly.
 * <p/>
 * This ImageView sets an upper-bound on available size, while scaling the image as large as possible without exceeding
 * that size on either dimension.
 * <p/>
 * The `parentId` is an id of an ancestor that has been laid out that <tt>AspectRatioImageView</tt> should use to calculate
 * its maximum width and height.
 * <p/>
 * The `widthRatio` and `heightRatio` give the fraction of that ancestor's width and height (minus padding) that the
 * current {@link android.widget.ImageView} may take up. Both values are 1.0 by default; the ancestor is only consulted
 * when at least one of them differs from 1.0.
 * <br/>
 * If a parent is not structured in such a way that it will have height but will scale to match other children, neither the
 * parentId mechanism nor the fractional ratios provided by widthRatio and heightRatio will work, since the calculation relies
 * on a layout being complete.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    private final int parentId;

    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position: 0 is the adjust flags, 1 the parent id, 2 the width
        // ratio and 3 the height ratio.
        TypedArray ta = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the adjust flags enables width-driven sizing, bit 2 height-driven sizing
        int adjustFlags = ta.getInt(0, 0);
        // A flag value of 3 sets both booleans, which selects fit-inside scaling in onMeasure.
        adjustWidth = (adjustFlags & 1) == 1;
        adjustHeight = (adjustFlags & 2) == 2;
        // The default of -1 means no ancestor, and onMeasure then skips the ancestor search.
        parentId = ta.getResourceId(1, -1);
        widthRatio = ta.getFloat(2, 1.f);
        heightRatio = ta.getFloat(3, 1.f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Available space excludes padding and is negative when the padding exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // The search stops at the first ancestor with a matching id. If none matches, the spec
        // sizes are kept.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout size is used ahead of the measured size. MATCH_PARENT
                        // and WRAP_CONTENT are negative, so they fall through to the measured
                        // size. Example: width 600, ratio 0.5 and padding 20 give 280.
                        double pWidth = params.width > 0 ? params.width * widthRatio - paddingH : parent.getMeasuredWidth() * widthRatio - paddingH;
                        double pHeight = params.height > 0 ? params.height * heightRatio - paddingV : parent.getMeasuredHeight() * heightRatio - paddingV;

                        // The ancestor can only shrink the available space. A non-positive limit,
                        // such as one from an ancestor measured at 0, is ignored.
                        availableHeight = pHeight > 0 && availableHeight > pHeight ? pHeight : availableHeight;
                        availableWidth = pWidth > 0 && availableWidth > pWidth ? pWidth : availableWidth;
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // With both flags set, the image is scaled uniformly by the smaller ratio. Example:
            // 300x300 available and a 100x50 drawable give scales of 3 and 6, so the view is
            // 300x150 plus padding.
            if (adjustWidth && adjustHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1. In that case measuring falls
                // through to the default at the end.
                if (dWidth > 0f && dHeight > 0f) {
                    // Math.abs keeps the scale positive when padding has made the available space
                    // negative.
                    double widthScale = Math.abs(availableWidth / dWidth);
                    double heightScale = Math.abs(availableHeight / dHeight);
                    double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    widthSize = (int) ((dWidth * scale) + 0.5f) + paddingH;
                    heightSize = (int) ((dHeight * scale) + 0.5f) + paddingV;

                    widthMode = MeasureSpec.EXACTLY;
                    heightMode = MeasureSpec.EXACTLY;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (adjustWidth) {
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0f) {
                    double dHeight = d.getIntrinsicHeight();
                    // The width spec is kept and the height follows it. Example: an available
                    // width of 200 and a 100x50 drawable give a height of 100 plus vertical
                    // padding.
                    heightSize = (int) ((availableWidth * dHeight / dWidth) + 0.5f) + paddingV;
                    heightMode = MeasureSpec.EXACTLY;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (adjustHeight) {
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0f) {
                    double dWidth = d.getIntrinsicWidth();
                    // The height spec is kept and the width follows it. Example: an available
                    // height of 100 and a 100x50 drawable give a width of 200 plus horizontal
                    // padding.
                    widthSize = (int) ((dWidth * availableHeight / dHeight) + 0.5f) + paddingH;
                    widthMode = MeasureSpec.EXACTLY;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }
        // This is reached with no drawable, no adjust flag, or a non-positive intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
