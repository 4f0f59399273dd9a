/*
 * Checks small view, setup and helper classes one at a time under Robolectric. Each test builds
 * its object straight from the shared Application, with attribute sets made by Robolectric instead
 * of inflated layouts. Where a part has no getter, reflection reads its private fields. Anonymous
 * Canvas and GlideBuilder subclasses report or capture what the code under test asks of them.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    /**
     * The Robolectric application, used as the context for every object built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void marketLinkOpensTheStoreAppFirstAndTheWebPageWithoutIt() {
        // With this on, startActivity throws when no activity resolves the intent, so the test
        // decides which of the two intents can open.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev433056.app471224"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("browser"));
        // Only the web intent resolves so far, so the activity started carries the web page's uri.
        new Market56559().runIntent(app);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.mivorio.dev433056.app471224"));
        // Now both intents resolve and the store intent is started. It carries
        // FLAG_ACTIVITY_NEW_TASK, which a start from an Application context rather than an
        // Activity needs.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("store"));
        new Market56559().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Gives the package-manager shadow a target activity for an intent, using one name as both
     * package and class.
     */
    private static ResolveInfo resolveInfo(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void aspectRatioImageViewScalesByRatioWithinItsAncestorCap() {
        FrameLayout outer = new FrameLayout(app);
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.ratioX, "0.5")
                .addAttribute(R.attr.ratioY, "0.5")
                .build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        outer.addView(view);
        // 300x300 is offered, but the ancestor caps it at 400 * 0.5 = 200: a 100x50 drawable gives 200x100.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With only the width adjusted and an exact 300 width, the height comes from the
        // drawable's ratio: 300 * 50 / 100 = 150, so the exact 40 given for the height is
        // overridden.
        AspectRatioImageView byWidth = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        byWidth.setImageDrawable(view.getDrawable());
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsForEachState() {
        // A tint set through an attribute becomes a SRC_IN colour filter.
        TintableImageView plain = new TintableImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ffff0000").build());
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        TintableImageView view = new TintableImageView(app, Robolectric.buildAttributeSet().build());
        // The first matching state set wins, so the disabled entry must come before the empty set,
        // which matches every state.
        ColorStateList tint = new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xff888888, 0xff0000ff});
        view.setTint(tint, PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // Disabling the view changes its drawable state, and the filter follows with the grey
        // colour in the same mode.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null tint removes the filter.
        view.setTint(null, PorterDuff.Mode.MULTIPLY);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndGoesWhenItsFadeEnds() throws Exception {
        SlidingPanel panel = new SlidingPanel(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideDuration, "120").build());
        assertEquals(120, field(panel, "duration"));
        // Without the attribute, the duration defaults to 300.
        assertEquals(300, field(new SlidingPanel(app, Robolectric.buildAttributeSet().build()), "duration"));
        AlphaAnimation fade = (AlphaAnimation) field(panel, "fadeAnimation");
        Transformation end = new Transformation();
        // Asking for the transformation at start time plus duration reads the fade's final alpha,
        // which is fully transparent.
        fade.setStartTime(0);
        fade.getTransformation(fade.getDuration(), end);
        assertEquals(0f, end.getAlpha(), 0.001f);
        // Ending the fade by hand through the panel's listener hides the panel with GONE rather
        // than INVISIBLE.
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * getDeclaredField looks only at the runtime class, so the field must be declared on that
     * class itself and not on a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheHardwareLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        assertFalse(layout.willNotDraw());
        // onDraw is called directly with a canvas that claims hardware acceleration and reports
        // 4096 by 2048 as the bitmap limits.
        layout.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After recording the limits the layout turns drawing off, so onDraw runs no more and the
        // limits are read once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideConfigurationAsksForFullColourDecoding() {
        // A one-element array lets the anonymous subclass write back the format it was given.
        DecodeFormat[] asked = new DecodeFormat[1];
        new GlideConfiguration().applyOptions(app, new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                asked[0] = format;
                return super.setDecodeFormat(format);
            }
        });
        assertSame(DecodeFormat.PREFER_ARGB_8888, asked[0]);
    }

    @Test
    public void preferencesFragmentAttachesToItsHost() {
        // setupActivity takes the host through its lifecycle to resumed, and commitNow attaches
        // the fragment at once, so isAdded can be checked right away.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertTrue(fragment.isAdded());
    }
}
