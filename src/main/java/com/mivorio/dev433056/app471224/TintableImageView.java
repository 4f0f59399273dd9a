/*
 * An ImageView that tints its drawable with a color filter. The color comes from a color state
 * list, read from the tint XML attribute or set in code, and is applied with a PorterDuff mode
 * that defaults to SRC_IN. The color is chosen for the view's current drawable state and chosen
 * again whenever that state changes, so a stateful list can show different tints for different
 * states.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        loadAttributes(context, attrs, defaultStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // A Resources.NotFoundException raised while resolving the tint is swallowed, so
        // construction still succeeds and no tint is applied from XML.
        try {
            // With a null context, attribute reading is skipped and the view starts untinted.
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defaultStyle, 0);

                int colorId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A nonzero id means the attribute references a color resource, which
                // AppCompatResources resolves. Otherwise the value is read directly as an inline
                // color list.
                if (colorId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * Applies a tinting effect to the image view.
     *
     * @param tint     The {@link android.content.res.ColorStateList} representing the color to use for the tint.
     * @param tintMode The {@link PorterDuff.Mode} to use on the tint.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            // Passing 0 as the default makes the filter color 0 when no state in the list matches.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // A null tint clears the filter, but the new mode is still stored for later calls.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists can give a different color for the new state, so a single-color tint
        // is not re-applied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
