/*
 * Stand-in for Cocos2d-x's Java activity. The game engine can't be had here: this keeps only what
 * AppActivity calls. onCreate shows the view that onCreateView() makes, and runOnGLThread runs each
 * runnable, in order, on one thread that stands in for the engine's GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /**
     * Runs on one shared daemon thread here, unlike Cocos2d-x, which queues it on its GL view's
     * renderer thread.
     */
    public void runOnGLThread(Runnable runnable) {
        GL_THREAD.execute(runnable);
    }
}
