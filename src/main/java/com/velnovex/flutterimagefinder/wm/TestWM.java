/*
 * Shows a text box and a button; on click, every listed image is decoded, stamped with the typed
 * text near its lower left, and written next to it with the original untouched, then a toast gives
 * how many were saved.
 */
package com.velnovex.flutterimagefinder.wm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Puts a text watermark on each image of the "imgList" extra and saves it as a new file beside
 * the original, with "_wm" before the extension.
 */
public class TestWM extends Activity {
    private List<String> imgList;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgList = getIntent().getStringArrayListExtra("imgList");
        editText = new EditText(this);
        editText.setHint("请输入水印文字");
        Button button = new Button(this);
        button.setText("添加水印");
        button.setOnClickListener(v -> addWatermark(editText.getText().toString().trim()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(button);
        setContentView(layout);
    }

    private void addWatermark(String text) {
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入水印文字", Toast.LENGTH_SHORT).show();
            return;
        }
        int saved = 0;
        for (String path : imgList) {
            Bitmap source = BitmapFactory.decodeFile(path);
            // Paths that cannot be decoded are skipped and not counted.
            if (source == null) continue;
            // Decoded bitmaps are immutable and a Canvas needs a mutable one; the copy also fixes
            // the config at ARGB_8888.
            Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Translucent red in ARGB: over white it leaves a green level near 79, which
            // ImageEditingTest counts as marked.
            paint.setColor(0xb0ff0000);
            // Text height is a tenth of the width, at least 12: a 100 px image gives 12, a 1000 px
            // one 100; the baseline sits 5% in from the left and 90% down.
            paint.setTextSize(Math.max(bitmap.getWidth() / 10f, 12));
            new Canvas(bitmap).drawText(text, bitmap.getWidth() / 20f, bitmap.getHeight() * 0.9f, paint);
            File original = new File(path);
            String name = original.getName();
            int dot = name.lastIndexOf('.');
            // photo.png becomes photo_wm.png, and a name with no dot just gets _wm appended.
            String wmName = dot < 0 ? name + "_wm" : name.substring(0, dot) + "_wm" + name.substring(dot);
            Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (FileOutputStream out = new FileOutputStream(new File(original.getParent(), wmName))) {
                // Only a successful compress counts; an IOException is printed and the loop goes
                // on to the next image.
                if (bitmap.compress(format, 100, out)) saved++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(this, "已保存 " + saved + " 张图片", Toast.LENGTH_SHORT).show();
    }
}
