// Stand-in for the WebRTC Java API (org.webrtc, native media engine): the GL renderer behind the
// call view. setView gives the GLSurfaceView a renderer that only clears it, and runs the
// "EGL context ready" callback on the main thread (the stand-in does not wait for a GL surface).
package org.webrtc;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class VideoRendererGui {

    public enum ScalingType {
        /**
         * This stub has only FILL, while WebRTC also has SCALE_ASPECT_FIT and
         * SCALE_ASPECT_BALANCED.
         */
        SCALE_ASPECT_FILL
    }

    private static volatile EGLContext eglContext;

    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        surface.setEGLContextClientVersion(2);
        surface.setPreserveEGLContextOnPause(true);
        surface.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 unused, EGLConfig config) {
                eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
            }

            @Override
            public void onSurfaceChanged(GL10 unused, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 unused) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (eglContextReadyCallback != null) {
            // The callback is posted at once, so getEGLContext can still give null when it runs.
            new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
        }
    }

    /**
     * The GL context of the view's surface, or null while none has been created.
     */
    public static EGLContext getEGLContext() {
        return eglContext;
    }
}
