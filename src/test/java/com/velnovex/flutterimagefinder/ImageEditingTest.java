/*
 * Checks both ways androidWm edits images: a single image goes to the doodle editor with an opaque
 * red paint, and two go to TestWM. Each test writes plain white images into a temporary folder
 * that also serves as external storage, drives the opened activity through its views, and then
 * counts non-white pixels to tell edited output from the untouched originals.
 */
package com.velnovex.flutterimagefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velnovex.flutterimagefinder.wm.TestWM;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics make bitmaps hold real pixels, so drawing, compressing and decoding can be
 * checked by counting them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditingTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private String whiteImage(String name) throws IOException {
        // 100 by 100, all white; the tests assert that markedPixels finds none in these, JPEG
        // included.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        File file = new File(temporaryFolder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    /** Pixels far from white: where a stroke or a watermark ran. */
    private static int markedPixels(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int marked = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Green is 255 on white and 0 in pure red, so a red stroke counts fully; the
                // translucent red watermark leaves about 79, still under 128.
                if (Color.green(bitmap.getPixel(x, y)) < 128) marked++;
            }
        }
        return marked;
    }

    /**
     * The activity's own layout is the first child of the content view; index picks among its
     * children in the order they were added, e.g. 0 for TestWM's text box and 1 for its button.
     */
    private static View child(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void oneImageOpensTheDoodleEditorWhoseStrokeIsSaved() throws IOException {
        String image = whiteImage("photo.png");
        DartSide dart = new DartSide(temporaryFolder.getRoot());
        dart.call("androidWm", "imgList", new ArrayList<>(List.of(image)));

        ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The editor is started for a result, with request code 23, so the saved path comes back
        // to MainActivity.
        assertEquals(23, started.requestCode);
        DoodleParams params = (DoodleParams) started.intent.getSerializableExtra(DoodleActivity.KEY_PARAMS);
        assertEquals(image, params.mImagePath);
        assertEquals(0xffff0000, params.mPaintColor);

        DoodleActivity editor = Robolectric.buildActivity(DoodleActivity.class, started.intent).setup().get();
        View canvas = child(editor, 1);
        // One horizontal stroke across the middle, from 20% to 80% of the canvas width, made of
        // down, move and up events.
        float y = canvas.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, canvas.getWidth() * 0.2f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, canvas.getWidth() * 0.8f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, canvas.getWidth() * 0.8f, y, 0));
        // The first child saves; the result intent then carries the new file's path.
        child(editor, 0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String saved = shadowOf(editor).getResultIntent().getStringExtra(DoodleActivity.KEY_IMAGE_PATH);
        // The edited copy lands in the original's folder while the original stays all white.
        assertEquals(temporaryFolder.getRoot().getPath(), new File(saved).getParent());
        assertEquals(0, markedPixels(image));
        assertTrue(markedPixels(saved) > 100);
    }

    @Test
    public void twoImagesOpenTestWMWhichWatermarksEach() throws IOException {
        ArrayList<String> images = new ArrayList<>(List.of(whiteImage("a.png"), whiteImage("b.jpg")));
        DartSide dart = new DartSide(temporaryFolder.getRoot());
        dart.call("androidWm", "imgList", images);

        // Two images start TestWM with a plain start, not for a result.
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(TestWM.class.getName(), started.getComponent().getClassName());
        TestWM wm = Robolectric.buildActivity(TestWM.class, started).setup().get();
        File[] marked = {new File(temporaryFolder.getRoot(), "a_wm.png"), new File(temporaryFolder.getRoot(), "b_wm.jpg")};

        // With the box still empty the click only shows the prompt toast and writes nothing.
        child(wm, 1).performClick();
        assertEquals("请输入水印文字", ShadowToast.getTextOfLatestToast());
        assertFalse(marked[0].exists() || marked[1].exists());

        ((EditText) child(wm, 0)).setText("WATERMARK");
        child(wm, 1).performClick();
        assertEquals("已保存 2 张图片", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 2; i++) {
            assertEquals(0, markedPixels(images.get(i)));
            assertTrue(marked[i].getName(), markedPixels(marked[i].getPath()) > 0);
        }
    }
}
