/*
 * Builds AspectRatioImageView instances from attribute sets, each holding a drawable with a 2:1
 * intrinsic shape, and checks the size each one measures to under a different bind setting.
 */
package com.briritra.sanfara;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView sizes a 200 x 100 drawable from its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every view gets the same 200 by 100 drawable, so each expected size below follows from a
     * width-to-height ratio of 2.
     */
    private AspectRatioImageView view(Robolectric.AttributeSetBuilder attributes) {
        AspectRatioImageView view = new AspectRatioImageView(app, attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void boundByWidthTakesTheDrawablesRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.bind, "width"));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // The width is fixed at exactly 300 and the height is unconstrained, so 300 divided by the
        // ratio 2 gives the expected height of 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightRatioBindsToHalfTheTargetAncestorsHeight() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.bind, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.targetViewId, "@id/audio_download_notification"));
        FrameLayout target = new FrameLayout(app);
        target.setId(R.id.audio_download_notification);
        target.setLayoutParams(new ViewGroup.LayoutParams(1000, 400));
        FrameLayout parent = new FrameLayout(app);
        // The view sits two levels below the target. The expected sizes rest on the target's
        // layout height of 400, not on the 1000 that the measure specs allow.
        target.addView(parent);
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        // Half of 400 gives a height of 200, and the drawable's ratio of 2 turns that into a width
        // of 400.
        assertEquals(200, view.getMeasuredHeight());
    }
}
