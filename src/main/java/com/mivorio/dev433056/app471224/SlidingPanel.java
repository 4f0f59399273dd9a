/*
 * A LinearLayout that reads a slide duration from its XML attributes and loads a fade animation
 * when built. It also holds a listener that hides the panel once an animation ends, and a nested
 * saved-state type that carries one int through a Parcel along with the base view state.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributes) {
        super(context, attributes);

        final TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent, the same as the field's starting value.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Recycling returns the array to the shared pool, so it must come after the last read.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking up layout space once the
            // animation has finished.
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationStart(Animation animation) {}
    };

    static class SavedState extends BaseSavedState {

        int value;

        private SavedState(Parcel in) {
            super(in);
            // Reads must mirror writeToParcel: the super state first, then the int.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
