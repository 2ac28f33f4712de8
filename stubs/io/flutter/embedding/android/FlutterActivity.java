// Stand-in for Flutter's FlutterActivity (the Flutter engine is a host that is not rebuilt here):
// onCreate makes a FlutterEngine and hands it to configureFlutterEngine, as Flutter does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This engine runs no Dart code and shows no view, unlike Flutter's.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** The Dart side's way in: its calls and listens go through this engine's messenger. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
