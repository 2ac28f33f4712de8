// Stand-in for the doodle editor library's DoodleActivity (cn.hzw.doodle, served by no registry
// here): it shows the image at mImagePath, draws the user's strokes on it in mPaintColor,
// mPaintUnitSize wide, and "保存" writes the result as a new PNG beside the original, then
// finishes with RESULT_OK and that file's path under KEY_IMAGE_PATH.
package cn.hzw.doodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes the image, finishing at once if decoding fails, and edits a mutable ARGB_8888 copy; the
 * inner view fits that copy centered in its bounds and maps each touch back through the inverse
 * matrix, so strokes and their width land on the bitmap in bitmap pixels, not screen pixels, and a
 * failed PNG write finishes with RESULT_CANCELED.
 */
public class DoodleActivity extends Activity {
    public static final String KEY_PARAMS = "key_doodle_params";
    public static final String KEY_IMAGE_PATH = "key_image_path";

    private DoodleParams params;
    private Bitmap bitmap;

    public static void startActivityForResult(Activity activity, DoodleParams params, int requestCode) {
        Intent intent = new Intent(activity, DoodleActivity.class);
        intent.putExtra(KEY_PARAMS, params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (DoodleParams) getIntent().getSerializableExtra(KEY_PARAMS);
        if (params.mIsFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Bitmap source = BitmapFactory.decodeFile(params.mImagePath);
        if (source == null) {
            finish();
            return;
        }
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(v -> save());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(save);
        layout.addView(new DoodleView(this), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void save() {
        File original = new File(params.mImagePath);
        String name = original.getName();
        int dot = name.lastIndexOf('.');
        File target = new File(original.getParent(),
                (dot < 0 ? name : name.substring(0, dot)) + "_doodle_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(KEY_IMAGE_PATH, target.getAbsolutePath()));
        finish();
    }

    /** Shows the bitmap fitted to the view and draws touch strokes onto the bitmap itself. */
    private class DoodleView extends View {
        private final Matrix toBitmap = new Matrix();
        private final Matrix toView = new Matrix();
        private final Canvas canvas = new Canvas(bitmap);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;

        DoodleView(Context context) {
            super(context);
            paint.setColor(params.mPaintColor);
            paint.setStrokeWidth(params.mPaintUnitSize);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            toView.invert(toBitmap);
        }

        @Override
        protected void onDraw(Canvas viewCanvas) {
            viewCanvas.drawBitmap(bitmap, toView, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = {event.getX(), event.getY()};
            toBitmap.mapPoints(point);
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                canvas.drawLine(lastX, lastY, point[0], point[1], paint);
            }
            lastX = point[0];
            lastY = point[1];
            invalidate();
            return true;
        }
    }
}
