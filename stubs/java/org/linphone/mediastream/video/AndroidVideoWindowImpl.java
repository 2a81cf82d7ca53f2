// Stand-in for the linphone SIP stack (mediastreamer video output): ties the remote-video
// SurfaceView and the local-preview SurfaceView to a listener. It only reports the surfaces'
// life cycle; no video is ever drawn.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingView;
    private final SurfaceView previewView;
    private VideoWindowListener listener;
    private SurfaceHolder.Callback renderingCallback;
    private SurfaceHolder.Callback previewCallback;

    /** Either view may be null. */
    public AndroidVideoWindowImpl(SurfaceView renderingView, SurfaceView previewView) {
        this.renderingView = renderingView;
        this.previewView = previewView;
    }

    public void setListener(VideoWindowListener listener) {
        this.listener = listener;
    }

    /** Starts watching both surfaces; the listener hears when each is created or destroyed. */
    public void init() {
        release();
        if (renderingView != null) {
            renderingCallback = new SurfaceWatcher(renderingView, true);
            renderingView.getHolder().addCallback(renderingCallback);
        }
        if (previewView != null) {
            previewCallback = new SurfaceWatcher(previewView, false);
            previewView.getHolder().addCallback(previewCallback);
        }
    }

    /** Stops watching the surfaces. */
    public void release() {
        if (renderingCallback != null) {
            renderingView.getHolder().removeCallback(renderingCallback);
            renderingCallback = null;
        }
        if (previewCallback != null) {
            previewView.getHolder().removeCallback(previewCallback);
            previewCallback = null;
        }
    }

    private final class SurfaceWatcher implements SurfaceHolder.Callback {
        private final SurfaceView view;
        private final boolean rendering;

        SurfaceWatcher(SurfaceView view, boolean rendering) {
            this.view = view;
            this.rendering = rendering;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            VideoWindowListener l = listener;
            if (l == null) {
                return;
            }
            if (rendering) {
                l.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, view);
            } else {
                l.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, view);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            VideoWindowListener l = listener;
            if (l == null) {
                return;
            }
            if (rendering) {
                l.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            } else {
                l.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        }
    }
}
