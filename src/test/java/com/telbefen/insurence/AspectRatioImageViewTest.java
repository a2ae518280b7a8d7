/*
 * Robolectric tests that measure an AspectRatioImageView holding a 200 by 100 drawable under
 * different measure specs and attribute sets. Each test builds the view through view(), measures
 * it once and checks the measured size. Together they pin how the adjust, widthRatio and
 * referenceView attributes turn the incoming specs into a size.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    // a view with a 200x100 drawable and the given attributes
    static AspectRatioImageView view(String adjust, String widthRatio, String reference) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // Each attribute is set only when given, so null leaves the view's default for it.
        if (adjust != null) attrs.addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (reference != null) attrs.addAttribute(R.attr.referenceView, reference);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    static void assertMeasured(AspectRatioImageView view, int width, int height) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void widthDrivesHeight() {
        AspectRatioImageView view = view("width", null, null);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A width of 300 at the drawable's 2:1 ratio gives a height of 150.
        assertMeasured(view, 300, 150);
    }

    @Test
    public void heightDrivesWidth() {
        AspectRatioImageView view = view("height", null, null);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(50));
        // An exact height of 50 at 2:1 asks for a width of 100, well within the 1000 allowed.
        assertMeasured(view, 100, 50);
    }

    @Test
    public void bothFitTheDrawableInside() {
        AspectRatioImageView view = view("width|height", null, null);
        view.measure(exactly(300), exactly(300));
        // Width 300 gives height 150, while height 300 would need width 600; only the first fits
        // the 300 by 300 box.
        assertMeasured(view, 300, 150);
    }

    @Test
    public void ancestorCapsTheDesiredSize() {
        // widthRatio 0.5 of the 400-wide ancestor found through this id gives 200, and 200 at 2:1
        // gives the height of 100.
        AspectRatioImageView view = view("width", "0.5", "@id/recycler");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The layout params give the ancestor its width without the ancestor being measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(exactly(300), exactly(300));
        // the width spec passes through; the height follows the capped width of 200
        assertMeasured(view, 300, 100);
    }

    @Test
    public void withoutDrawableTheSpecsStand() {
        AspectRatioImageView view = view("width", null, null);
        view.setImageDrawable(null);
        view.measure(exactly(300), exactly(120));
        // With no drawable there is no ratio, so both exact specs are kept as they are.
        assertMeasured(view, 300, 120);
    }
}
