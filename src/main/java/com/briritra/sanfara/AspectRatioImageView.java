package com.briritra.sanfara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** An ImageView that keeps the aspect ratio of its drawable and that can bound
    its width and height by those of an ancestor view in the tree. */
public class AspectRatioImageView extends ImageView {
    private final boolean widthBound;
    private final boolean heightBound;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,  R.styleable.AspectRatioImageView, defStyle, 0);
        // Indexes 0 to 3 are positions in R.styleable.AspectRatioImageView and must stay in step
        // with that array. Index 0 is a bit set: bit 1 binds the width, bit 2 binds the height,
        // and 3 binds both.
        widthBound = (a.getInt(0, 0) & 1) == 1;
        heightBound = (a.getInt(0, 0) & 2) == 2;
        // -1 means no target ancestor, and the ancestor search below is skipped.
        targetViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        int widthPx = MeasureSpec.getSize(widthMeasureSpec);
        int heightPx = MeasureSpec.getSize(heightMeasureSpec);
        
        // getMode and getSize give us the maximum width/height within which we can fit the
        // view. But we actually want to sink the image content into the padding within the
        // bounds, so we have to calculate the amount of padding.
        int padding_x = getPaddingLeft() + getPaddingRight();
        int padding_y = getPaddingTop() + getPaddingBottom();
        // This is the box left for the drawable. For example, a 300 px spec with 16 + 16 px
        // padding leaves 268. It goes negative when the padding is larger than the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_x;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_y;

        // See if we should and can bind our width and/or height to those of ancestor view.
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Look for an ancestor view whose ID matches targetViewId.
            ViewParent parent = getParent();
            // Only View ancestors are searched, so the loop ends at the first parent that is not a
            // View. If no ancestor has the id, the spec-derived limits stay.
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == targetViewId) {

                    // We found the matching view.
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // Let ourselves be bound in the width dimension to the target view.
                        // If it has an explicit width in px, use that; otherwise use its
                        // measured width and adjust the padding as for this view.
                        double parentWidth = -1;
                        // A positive width is an explicit pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width. For
                        // example, 400 px at ratio 0.5 with 32 px padding gives 168.
                        if (layoutParams.width > 0)
                            parentWidth = layoutParams.width * widthRatio - padding_x;
                        else
                            parentWidth = parentView.getMeasuredWidth() * widthRatio
                                    - padding_x;

                        // Ditto for the height dimension.
                        double parentHeight = -1;
                        // An ancestor not yet measured reports 0. That makes the result negative,
                        // so it is ignored below.
                        if (layoutParams.height > 0)
                            parentHeight = layoutParams.height * heightRatio - padding_y;
                        else
                            parentHeight = parentView.getMeasuredHeight() * heightRatio
                                    - padding_y;

                        // If the match-to-parent width/height is smaller than the fit-content
                        // width/height, use it.
                        if (parentWidth > 0 && maxWidth > parentWidth)
                            maxWidth = parentWidth;
                        // The ancestor limit can only shrink the box, never enlarge it.
                        if (parentHeight > 0 && maxHeight > parentHeight)
                            maxHeight = parentHeight;
                    }
                    break; // No point continuing to search parents now.
                } else {
                    parent = parentView.getParent();
                }
            }
        }

        // Now adjust the size of our image content.
        final Drawable d = getDrawable();
        if (d != null) {
            if (widthBound && heightBound) { // Fit within both width and height.
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The drawable is scaled by the tighter of the two limits. For example, a
                    // 268x400 box and a 100x50 drawable give min(2.68, 8) = 2.68, so the content
                    // is 268x134 before padding is added back.
                    final double scale = Math.min(Math.abs(maxWidth / w),
                            Math.abs(maxHeight / h));
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    int measuredWidth = (int) (w * scale + 0.5) + padding_x;
                    int measuredHeight = (int) (h * scale + 0.5) + padding_y;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                    return;
                } else {
                    // Use default measurements
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (widthBound) {
                // Fit within width
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0) {
                    // The width spec passes through unchanged and only the height is forced. For
                    // example, maxWidth 268 with a 100x50 drawable gives a height of 134 +
                    // padding_y.
                    int measuredHeight = (int) (0.5 + maxWidth * h / w) + padding_y;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            measuredHeight, MeasureSpec.EXACTLY));
                    return;
                } else {
                    // Use default measurements
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (heightBound) {
                // Fit within height
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // The height spec passes through unchanged and the width follows the
                    // drawable's ratio. For example, maxHeight 100 with a 100x50 drawable gives a
                    // width of 200 + padding_x.
                    int measuredWidth = (int) (0.5 + maxHeight * w / h) + padding_x;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    // Use default measurements
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }
        // No drawable or no bound dimension: use default measurements.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
