/*
 * Builds MainActivity through the Robolectric lifecycle and walks its content view, printing each
 * visible text and image view. It then draws the whole window into an ARGB bitmap and saves it as
 * a PNG under target. Native graphics mode lets the draw produce real pixels.
 */
package com.torretro.sms_sender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): opens MainActivity in Robolectric, prints what its screen shows
 * and writes a screenshot. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityLauncher {

    @Test
    public void launch() throws Exception {
        // setupActivity runs create, start and resume, so the views are laid out before they are
        // measured and drawn.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        System.out.println("MainActivity: " + activity.getTitle());
        print(screen.findViewById(android.R.id.content), "  ");

        // The size comes from the laid-out decor view; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first, skipping hidden views together with their subtrees. TextViews,
     * buttons and edit fields included, print their text and hint, and ImageViews print on or off.
     * indent is passed down unchanged, so every line shares one indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + name + " \"" + text.getText() + "\" (hint: " + text.getHint() + ")");
        } else if (view instanceof ImageView) {
            // Any resource other than R.drawable.on prints off.
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + name + " " + view.getContentDescription() + ": "
                    + (image == R.drawable.on ? "on" : "off"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
