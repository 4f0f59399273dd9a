package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio, optionally capped by a scaled ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, ViewStyleables.styleable.AspectRatioImageView, i, 0);
        // Attribute 0 is a bit set: 1 enables adjustWidth, 2 enables adjustHeight, 3 enables both,
        // and the default 0 enables neither.
        this.adjustWidth = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
        this.adjustHeight = (obtainStyledAttributes.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor cap. Both ratios default to 1.0.
        this.parentId = obtainStyledAttributes.getResourceId(1, -1);
        this.widthRatio = (double) obtainStyledAttributes.getFloat(2, 1.0f);
        this.heightRatio = (double) obtainStyledAttributes.getFloat(3, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        MeasureSpec.getMode(i);
        MeasureSpec.getMode(i2);
        MeasureSpec.getSize(i);
        MeasureSpec.getSize(i2);
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingTop = getPaddingTop() + getPaddingBottom();
        double availableWidth = (double) (MeasureSpec.getSize(i) - paddingLeft);
        double availableHeight = (double) (MeasureSpec.getSize(i2) - paddingTop);
        // The cap is skipped when no ancestor id is set or both ratios are 1.0.
        if (!(this.parentId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the available size to the scaled size of the matching ancestor
            View view = (View) getParent();
            while (view != null) {
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth;
                        // A fixed layout size wins. match_parent and wrap_content are negative, so
                        // the measured size is used instead. For example, 400 * 0.5 - 20 padding
                        // gives 180.
                        if (layoutParams.width > 0) {
                            maxWidth = (((double) layoutParams.width) * this.widthRatio) - ((double) paddingLeft);
                        } else {
                            maxWidth = (((double) view.getMeasuredWidth()) * this.widthRatio) - ((double) paddingLeft);
                        }
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = (((double) layoutParams.height) * this.heightRatio) - ((double) paddingTop);
                        } else {
                            maxHeight = (((double) view.getMeasuredHeight()) * this.heightRatio) - ((double) paddingTop);
                        }
                        // Caps only ever shrink the available size, and a non-positive cap is
                        // ignored.
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                    }
                    // Stops at the first ancestor with the id, even when it has no layout params.
                    break;
                }
                view = (View) view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(i, i2);
        } else if (this.adjustWidth && this.adjustHeight) {
            double intrinsicWidth = (double) drawable.getIntrinsicWidth();
            double intrinsicHeight = (double) drawable.getIntrinsicHeight();
            // A drawable with no intrinsic size reports -1, so normal measuring applies.
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(i, i2);
                return;
            }
            // A uniform scale keeps the aspect ratio: 300x300 available with a 100x50 drawable
            // gives min(3, 6) = 3, so 300x150 plus padding. Adding 0.5 rounds to the nearest
            // pixel, and 1073741824 is MeasureSpec.EXACTLY.
            double min = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((min * intrinsicWidth) + 0.5d)) + paddingLeft, 1073741824), MeasureSpec.makeMeasureSpec(((int) ((min * intrinsicHeight) + 0.5d)) + paddingTop, 1073741824));
        } else if (this.adjustWidth) {
            double intrinsicWidth2 = (double) drawable.getIntrinsicWidth();
            if (intrinsicWidth2 > 0.0d) {
                // Height follows the available width while the width spec passes through, so width
                // 300 with a 100x50 drawable gives height 150.
                super.onMeasure(i, MeasureSpec.makeMeasureSpec(((int) (((((double) drawable.getIntrinsicHeight()) * availableWidth) / intrinsicWidth2) + 0.5d)) + paddingTop, 1073741824));
                return;
            }
            super.onMeasure(i, i2);
        } else if (this.adjustHeight) {
            double intrinsicHeight2 = (double) drawable.getIntrinsicHeight();
            if (intrinsicHeight2 > 0.0d) {
                // Width follows the available height while the height spec passes through.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((((double) drawable.getIntrinsicWidth()) * availableHeight) / intrinsicHeight2) + 0.5d)) + paddingLeft, 1073741824), i2);
                return;
            }
            super.onMeasure(i, i2);
        } else {
            super.onMeasure(i, i2);
        }
    }
}
