/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib, outside code). The engine's
 * GL view and render thread are not rebuilt: the content is a plain frame, and the "GL thread"
 * is the main looper, so runOnGLThread queues its task behind the current one.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    public void runOnGLThread(Runnable runnable) {
        // Runs on the UI thread, not on Cocos2d-x's separate GL render thread.
        glHandler.post(runnable);
    }
}
