/*
 * Sizes an image view so that its drawable keeps its aspect ratio, optionally capped by a scaled
 * size of a chosen ancestor view. The constructor reads the adjust flags, the ancestor id and two
 * ratios from XML attributes once, and onMeasure uses them on every measure pass. onMeasure
 * subtracts padding from the offered size, shrinks that size to the ancestor's size times the
 * ratios, then turns the drawable's intrinsic size into exact measure specs with padding added
 * back. With no drawable, no adjust flag, or no positive intrinsic size, plain ImageView measuring
 * is used.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight,
        // so 3 sets both and 0 leaves normal measuring.
        this.adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor cap. Both ratios default to 1.0.
        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_ratioX, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_ratioY, 1.0f);
        // The TypedArray is returned for reuse here, so it must not be read after this line.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available sizes are doubles and can go negative when padding exceeds the spec size, e.g.
        // a spec size of 0 with 10 pixels of padding gives -10.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The ancestor search is skipped when no parentId is set or both ratios are exactly 1.0,
        // so a 1.0 by 1.0 ratio never caps the size even when a parentId is given.
        if (!(this.parentId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the available size to the scaled size of the matching ancestor
            View view = (View) getParent();
            // Climbs parent by parent until the id matches; if none matches, the loop ends at a
            // null parent and no cap is applied.
            while (view != null) {
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth;
                        // A positive layout width means a fixed size; match_parent and
                        // wrap_content are negative, so the ancestor's last measured width is used
                        // instead. Example: width 400, widthRatio 0.5 and 20 pixels of padding cap
                        // availableWidth at 180.
                        if (layoutParams.width > 0) {
                            maxWidth = layoutParams.width * this.widthRatio - horizontalPadding;
                        } else {
                            maxWidth = view.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        }
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        } else {
                            maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        // A cap only shrinks the available size, and a cap of zero or less, such
                        // as from an ancestor measured as 0, is ignored.
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                    }
                    // Only the nearest matching ancestor counts; the search stops here even when
                    // its layout params are null.
                    break;
                }
                view = (View) view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustWidth && this.adjustHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so there is no ratio to keep and
            // normal measuring applies.
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // A uniform scale keeps the aspect ratio: 300x300 available with a 100x50 drawable
            // gives min(3, 6) = 3, so 300x150 plus padding. Adding 0.5 rounds to the nearest
            // pixel.
            double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((scale * intrinsicWidth) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((scale * intrinsicHeight) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (this.adjustWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                // The width spec passes through unchanged and the height is derived from it: 200
                // available width with a 100x50 drawable gives 50*200/100 = 100, plus vertical
                // padding, as an exact height.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((drawable.getIntrinsicHeight() * availableWidth) / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                // Mirror of the width case: 120 available height with a 60x30 drawable gives
                // 60*120/30 = 240, plus horizontal padding, as an exact width, while the height
                // spec passes through unchanged.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((drawable.getIntrinsicWidth() * availableHeight) / intrinsicHeight) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
