package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(String follows, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.follows, follows).build());
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsTheWidthByTheDrawablesRatio() {
        AspectRatioImageView view = measure("height", 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(225, view.getMeasuredHeight());
    }

    @Test
    public void bothFollowingFitsTheDrawableInside() {
        AspectRatioImageView view = measure("height|width", 300, 150);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
