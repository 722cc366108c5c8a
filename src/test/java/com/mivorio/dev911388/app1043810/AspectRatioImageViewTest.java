/*
 * Measures AspectRatioImageView holding a 640×480 bitmap under a fixed width and a maximum height.
 * It checks the size the view picks for each follows setting, and for an ancestor id that names no
 * view.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds the view from an attribute set in which only follows is given.
     */
    private AspectRatioImageView measure(String follows, int width, int height) {
        return measure(new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.follows, follows).build()), width, height);
    }

    private AspectRatioImageView measure(AspectRatioImageView view, int width, int height) {
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(drawable);
        // Width is exact and height only a cap, so the view may choose any height up to it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsTheWidthByTheDrawablesRatio() {
        AspectRatioImageView view = measure("height", 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        // 300 × 480 / 640 = 225, which is under the 1000 cap.
        assertEquals(225, view.getMeasuredHeight());
    }

    @Test
    public void bothFollowingFitsTheDrawableInside() {
        AspectRatioImageView view = measure("height|width", 300, 150);
        // Height 300 × 480 / 640 = 225 exceeds the 150 cap, so height is 150 and width 150 × 640 /
        // 480 = 200.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatMatchesNoViewLeavesTheSizeUncapped() {
        Activity screen = Robolectric.setupActivity(About73932.class);
        // The About screen has no recycler, so the parentId matches nothing and, as the asserts
        // expect, the 0.5 width ratio leaves the size as in the first test.
        AspectRatioImageView view = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.follows, "height").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(view);
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(225, view.getMeasuredHeight());
    }
}
