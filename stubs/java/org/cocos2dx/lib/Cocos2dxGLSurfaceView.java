/*
 * Stand-in for Cocos2d-x's GL view. The engine's renderer can't be had here: this is a plain
 * GLSurfaceView with no renderer, so the activity has a view to show.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
