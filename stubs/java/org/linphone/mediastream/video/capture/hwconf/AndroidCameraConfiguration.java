// Stand-in for the linphone SIP stack (mediastreamer camera list): lists the device's cameras as
// the framework reports them, without opening any. Video device ids are the indexes in the list.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public final class AndroidCameraConfiguration {

    public static final class AndroidCamera {
        public final int id;
        public final boolean frontFacing;
        public final int orientation;

        public AndroidCamera(int id, boolean frontFacing, int orientation) {
            this.id = id;
            this.frontFacing = frontFacing;
            this.orientation = orientation;
        }
    }

    private AndroidCameraConfiguration() {
    }

    /** The cameras of the device; empty when there are none or they cannot be listed. */
    @SuppressWarnings("deprecation")
    public static AndroidCamera[] retrieveCameras() {
        try {
            int n = Camera.getNumberOfCameras();
            AndroidCamera[] cams = new AndroidCamera[n];
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, info);
                cams[i] = new AndroidCamera(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT,
                        info.orientation);
            }
            return cams;
        } catch (RuntimeException e) {
            return new AndroidCamera[0];
        }
    }
}
