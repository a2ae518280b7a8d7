/*
 * Renders a chosen screen, or an AspectRatioImageView sample, under Robolectric's native graphics
 * and reports what it shows in two forms: a text outline of its visible views on standard output
 * and a PNG of the drawn view. start loads the activity class named by the screen property, lets
 * it settle, then passes its decor view to print and writePng. print walks the view tree depth
 * first, and writePng draws a laid-out view into a bitmap, so both need a view that has been
 * measured and laid out.
 */
package com.telbefen.insurence;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

// The start command (README): starts a screen under Robolectric, the app's host here, prints what
// it shows and writes a PNG of its window. -Dscreen names the screen (default: the first launcher
// entry); -Dpng the picture's path.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // the host's part: the media player learns each track's length (three minutes)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The name is joined to the package, so a property such as Audio499235 starts that
        // activity; a class that is not an Activity fails at asSubclass.
        String screen = System.getProperty("screen", "Audio499224");
        Class<? extends Activity> type = Class.forName("com.telbefen.insurence." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Host.run(1500);
        System.out.println("Screen: " + screen + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
        writePng(activity.getWindow().getDecorView(), System.getProperty("png", "target/" + screen + ".png"));
    }

    // the example of AspectRatioImageView: a 200x100 drawable in a 320 wide frame, width driving height
    @Test
    public void aspectRatioExample() throws Exception {
        AspectRatioImageView image = AspectRatioImageViewTest.view("width", null, null);
        ((ShapeDrawable) image.getDrawable()).getPaint().setColor(0xFFE8590C);
        // A white frame gives the picture a known background around the image.
        FrameLayout frame = new FrameLayout(image.getContext());
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The frame is fixed at 320x240; the image fills its width and takes its height from its
        // own measuring.
        frame.measure(AspectRatioImageViewTest.exactly(320), AspectRatioImageViewTest.exactly(240));
        frame.layout(0, 0, 320, 240);
        // Prints the size the view took so it can be compared with the drawable's 200x100
        // proportions.
        System.out.println("AspectRatioImageView (drawable 200x100, width 320): " + image.getWidth() + "x" + image.getHeight());
        writePng(frame, System.getProperty("png", "target/AspectRatioImageView.png"));
    }

    // prints each shown text and control, indented by depth
    static void print(View view, String indent) {
        // Returning here skips the whole subtree of a hidden view, not just the view itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A seek bar is checked before text, and text before images, so each view prints at most
        // one line.
        if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + "[seek bar " + bar.getProgress() + "/" + bar.getMax() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageButton || (view instanceof ImageView && view.getContentDescription() != null)) {
            System.out.println(indent + "[" + view.getContentDescription() + (view.isEnabled() ? "" : ", disabled") + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indents only under groups with several children, so a chain of single-child
                // wrappers stays at one depth; for example the three children of a row each get
                // two more spaces.
                print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
            }
        }
    }

    static void writePng(View view, String path) throws Exception {
        // The bitmap takes the view's laid-out size, so width and height must be above zero or
        // creating it fails.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + path);
    }
}
