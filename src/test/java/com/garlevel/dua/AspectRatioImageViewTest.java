package com.garlevel.dua;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Builds the view from layout attributes, shows a drawable of w x h (none when w is 0) and measures it. */
    private AspectRatioImageView measure(String mode, String widthRatio, int w, int h, int specW, int specH) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.measureMode, mode)
                .addAttribute(R.attr.ancestorId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        if (w > 0) {
            ShapeDrawable d = new ShapeDrawable();
            d.setIntrinsicWidth(w);
            d.setIntrinsicHeight(h);
            view.setImageDrawable(d);
        }
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(specW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(specH, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int w, int h, AspectRatioImageView view) {
        assertEquals(w, view.getMeasuredWidth());
        assertEquals(h, view.getMeasuredHeight());
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        assertSize(200, 150, measure("heightFromWidth", "1.0", 400, 300, 200, 1000));
        assertSize(200, 150, measure("widthFromHeight", "1.0", 400, 300, 1000, 150));
        AspectRatioImageView view = measure("heightFromWidth|widthFromHeight", "1.0", 200, 100, 300, 300);
        assertSize(300, 150, view);
        // a scrolling parent leaves the height unbounded: the width alone limits the drawable
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertSize(300, 150, view);
    }

    @Test
    public void countsPadding() {
        AspectRatioImageView view = measure("heightFromWidth", "1.0", 400, 300, 1000, 1000);
        view.setPadding(10, 10, 10, 10);
        view.measure(MeasureSpec.makeMeasureSpec(220, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertSize(220, 170, view);
    }

    @Test
    public void aRatioBelowOneOfTheAncestorShrinksTheSpace() {
        assertSize(300, 150, measure("heightFromWidth", "0.5", 400, 300, 300, 1000));
        // ratios of 1.0 leave the space as it is, even with a smaller ancestor
        AspectRatioImageView view = measure("heightFromWidth", "1.0", 400, 300, 300, 1000);
        ((ViewGroup) view.getParent()).setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertSize(300, 225, view);
        // no ancestor in the window carries the id: the space is left as it is
        view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ancestorId, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertSize(300, 100, view);
    }

    @Test
    public void measuresAsAnImageViewWithoutADrawable() {
        assertSize(200, 1000, measure("heightFromWidth", "1.0", 0, 0, 200, 1000));
    }
}
