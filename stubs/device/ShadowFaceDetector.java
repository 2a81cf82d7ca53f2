// Stand-in for the device's face detector: the native library (libFFTEm) behind
// android.media.FaceDetector. Robolectric has no shadow for it and runs its natives as no-ops, so
// there findFaces always answers 0. This shadow plays those natives with a real detector: OpenCV's
// LBP frontal-face cascade (lbpcascade_frontalface.xml beside this file, a test resource, from
// Debian's opencv-data) slid over the picture at scales 1.1 apart, the hits grouped as OpenCV's
// detectMultiScale does (a face is a group of more than 3 alike). Every run applies it
// (src/test/resources/robolectric.properties).
import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    private static final int SIZE = 24; // the cascade's window
    private static List<Stage> stages;
    private static List<int[]> rects;

    /** Found faces: x, y, side, in picture pixels. */
    private List<int[]> faces = new ArrayList<int[]>();

    record Weak(int feature, int[] subset, float yes, float no) {}

    record Stage(float threshold, List<Weak> weak) {}

    @Implementation
    protected int fft_initialize(int width, int height, int maxFaces) {
        return 0;
    }

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        long[] grey = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                row += (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 151 + (p & 255) * 28) >> 8;
                grey[(y + 1) * (w + 1) + x + 1] = grey[y * (w + 1) + x + 1] + row;
            }
        }
        List<int[]> hits = new ArrayList<int[]>();
        for (double scale = 1; w / scale >= SIZE && h / scale >= SIZE; scale *= 1.1) {
            int sw = (int) (w / scale), sh = (int) (h / scale);
            long[] sum = new long[(sw + 1) * (sh + 1)];
            for (int y = 0; y < sh; y++) {
                long row = 0;
                for (int x = 0; x < sw; x++) {
                    int x0 = (int) (x * scale), y0 = (int) (y * scale);
                    int x1 = Math.max(x0 + 1, (int) ((x + 1) * scale)), y1 = Math.max(y0 + 1, (int) ((y + 1) * scale));
                    row += box(grey, w + 1, x0, y0, x1, y1) / ((long) (x1 - x0) * (y1 - y0));
                    sum[(y + 1) * (sw + 1) + x + 1] = sum[y * (sw + 1) + x + 1] + row;
                }
            }
            int step = scale > 2 ? 1 : 2;
            for (int y = 0; y + SIZE <= sh; y += step) {
                for (int x = 0; x + SIZE <= sw; x += step) {
                    if (isFace(sum, sw + 1, x, y)) {
                        hits.add(new int[] {(int) (x * scale), (int) (y * scale), (int) (SIZE * scale)});
                    }
                }
            }
        }
        faces = group(hits);
        return faces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        int[] f = faces.get(i);
        ReflectionHelpers.setField(face, "mConfidence", 0.5f);
        ReflectionHelpers.setField(face, "mMidPointX", f[0] + f[2] / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", f[1] + f[2] * 0.4f);
        ReflectionHelpers.setField(face, "mEyesDist", f[2] * 0.4f);
    }

    @Implementation
    protected void fft_destroy() {
    }

    private static long box(long[] sum, int stride, int x0, int y0, int x1, int y1) {
        return sum[y1 * stride + x1] - sum[y0 * stride + x1] - sum[y1 * stride + x0] + sum[y0 * stride + x0];
    }

    /** The window at x, y passes every stage of the cascade. */
    private static boolean isFace(long[] sum, int stride, int x, int y) {
        for (Stage stage : cascade()) {
            float total = 0;
            for (Weak weak : stage.weak()) {
                int code = lbp(sum, stride, x, y, rects.get(weak.feature()));
                total += (weak.subset()[code >> 5] & (1 << (code & 31))) != 0 ? weak.yes() : weak.no();
            }
            if (total < stage.threshold()) {
                return false;
            }
        }
        return true;
    }

    /** The local binary pattern of a 3 x 3 grid of blocks: a bit for each outer block not darker than the middle one. */
    private static int lbp(long[] sum, int stride, int x, int y, int[] r) {
        long[] block = new long[9];
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                int x0 = x + r[0] + i * r[2], y0 = y + r[1] + j * r[3];
                block[j * 3 + i] = box(sum, stride, x0, y0, x0 + r[2], y0 + r[3]);
            }
        }
        int[] clockwise = {0, 1, 2, 5, 8, 7, 6, 3};
        int code = 0;
        for (int n = 0; n < 8; n++) {
            if (block[clockwise[n]] >= block[4]) {
                code |= 128 >> n;
            }
        }
        return code;
    }

    /** Hits that lie within a fifth of their size of each other form a group; groups of more than 3 are faces. */
    private static List<int[]> group(List<int[]> hits) {
        int[] root = new int[hits.size()];
        for (int i = 0; i < root.length; i++) {
            root[i] = i;
            for (int j = 0; j < i; j++) {
                int[] a = hits.get(i), b = hits.get(j);
                double d = 0.2 * Math.min(a[2], b[2]);
                if (Math.abs(a[0] - b[0]) <= d && Math.abs(a[1] - b[1]) <= d && Math.abs(a[0] + a[2] - b[0] - b[2]) <= d) {
                    root[find(root, i)] = find(root, j);
                }
            }
        }
        Map<Integer, List<int[]>> groups = new HashMap<Integer, List<int[]>>();
        for (int i = 0; i < root.length; i++) {
            groups.computeIfAbsent(find(root, i), k -> new ArrayList<int[]>()).add(hits.get(i));
        }
        List<int[]> faces = new ArrayList<int[]>();
        for (List<int[]> g : groups.values()) {
            if (g.size() > 3) {
                int[] mean = new int[3];
                for (int[] hit : g) {
                    for (int k = 0; k < 3; k++) {
                        mean[k] += hit[k] / g.size();
                    }
                }
                faces.add(mean);
            }
        }
        return faces;
    }

    private static int find(int[] root, int i) {
        while (root[i] != i) {
            i = root[i];
        }
        return i;
    }

    private static synchronized List<Stage> cascade() {
        if (stages != null) {
            return stages;
        }
        String xml;
        try (InputStream in = ShadowFaceDetector.class.getResourceAsStream("lbpcascade_frontalface.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<Stage> read = new ArrayList<Stage>();
        Matcher stage = Pattern.compile("<stageThreshold>([^<]+)</stageThreshold>\\s*<weakClassifiers>(.*?)</weakClassifiers>", Pattern.DOTALL).matcher(xml);
        while (stage.find()) {
            List<Weak> weak = new ArrayList<Weak>();
            Matcher node = Pattern.compile("<internalNodes>([^<]+)</internalNodes>\\s*<leafValues>([^<]+)</leafValues>").matcher(stage.group(2));
            while (node.find()) {
                String[] n = node.group(1).trim().split("\\s+"), leaf = node.group(2).trim().split("\\s+");
                int[] subset = new int[8];
                for (int i = 0; i < 8; i++) {
                    subset[i] = Integer.parseInt(n[3 + i]);
                }
                weak.add(new Weak(Integer.parseInt(n[2]), subset, Float.parseFloat(leaf[0]), Float.parseFloat(leaf[1])));
            }
            read.add(new Stage(Float.parseFloat(stage.group(1).trim()), weak));
        }
        List<int[]> features = new ArrayList<int[]>();
        Matcher rect = Pattern.compile("<rect>([^<]+)</rect>").matcher(xml);
        while (rect.find()) {
            String[] n = rect.group(1).trim().split("\\s+");
            features.add(new int[] {Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3])});
        }
        rects = features;
        stages = read;
        return stages;
    }
}
