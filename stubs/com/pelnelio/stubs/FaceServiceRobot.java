// Stand-in for the face service's "robot" sub-service (part of FaceService). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.IFaceSharedRobot;
import com.pelnelio.fr.MatchResult;
import com.pelnelio.fr.Person;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the face service's "robot" sub-service (part of {@link FaceService}): plain image
 * rules in the place of the face algorithms. A face is the box around the bright pixels (grey of
 * 128 or more) of a buffer, if that box is at least 8x8 and at least 40% bright; a dark picture has
 * none. The feature is a 16x16 grey grid of the face box, normalised; two features score their
 * correlation, clamped to 0..1, so the same face drawn again scores near 1.
 */
public class FaceServiceRobot extends IFaceSharedRobot.Stub {
    static final String FIRST_VERSION = "1.0";
    private static final int GRID = 16;
    private static final int BRIGHT = 128;

    private final FaceServiceResource mResource;
    private final FaceServicePersons mPersons;
    private volatile String mVersion = FIRST_VERSION;

    FaceServiceRobot(FaceServiceResource resource, FaceServicePersons persons) {
        mResource = resource;
        mPersons = persons;
    }

    void setVersion(String version) {
        mVersion = version;
    }

    /** Grey levels (0..255) of a buffer's pixels, row by row; null for an unknown buffer. */
    private static int[] grey(FaceServiceResource.Image image) {
        if (image == null) {
            return null;
        }
        byte[] px = new byte[image.width * image.height * 3];
        try {
            image.file.readBytes(px, 0, 0, px.length);
        } catch (IOException e) {
            return null;
        }
        int[] grey = new int[image.width * image.height];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = ((px[3 * i] & 0xff) + (px[3 * i + 1] & 0xff) + (px[3 * i + 2] & 0xff)) / 3;
        }
        return grey;
    }

    private static DetectResult findFace(int[] grey, int w, int h) {
        int left = w, top = h, right = -1, bottom = -1, bright = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (grey[y * w + x] >= BRIGHT) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    bright++;
                }
            }
        }
        int bw = right - left + 1, bh = bottom - top + 1;
        if (right < 0 || bw < 8 || bh < 8 || bright < 0.4f * bw * bh) {
            return null;
        }
        DetectResult dr = new DetectResult();
        dr.left = left;
        dr.top = top;
        dr.right = right + 1;
        dr.bottom = bottom + 1;
        return dr;
    }

    /** Mean and standard deviation of the grey levels inside the rectangle, and its bright share. */
    private static float[] stats(int[] grey, int w, DetectResult r) {
        double sum = 0, sq = 0;
        int n = 0, bright = 0;
        for (int y = (int) r.top; y < (int) r.bottom; y++) {
            for (int x = (int) r.left; x < (int) r.right; x++) {
                int g = grey[y * w + x];
                sum += g;
                sq += (double) g * g;
                bright += g >= BRIGHT ? 1 : 0;
                n++;
            }
        }
        double mean = sum / n;
        return new float[] {(float) mean, (float) Math.sqrt(Math.max(0, sq / n - mean * mean)), (float) bright / n};
    }

    private static byte[] grid(int[] grey, int w, DetectResult r) {
        int l = (int) r.left, t = (int) r.top, rw = (int) r.right - l, rh = (int) r.bottom - t;
        float[] cells = new float[GRID * GRID];
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int x0 = l + gx * rw / GRID, x1 = Math.max(x0 + 1, l + (gx + 1) * rw / GRID);
                int y0 = t + gy * rh / GRID, y1 = Math.max(y0 + 1, t + (gy + 1) * rh / GRID);
                float sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += grey[y * w + x];
                    }
                }
                cells[gy * GRID + gx] = sum / ((x1 - x0) * (y1 - y0));
            }
        }
        float mean = 0, var = 0;
        for (float c : cells) {
            mean += c / cells.length;
        }
        for (float c : cells) {
            var += (c - mean) * (c - mean) / cells.length;
        }
        float sd = (float) Math.sqrt(var);
        byte[] feature = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            float v = sd == 0 ? 0 : (cells[i] - mean) / sd * 40;
            feature[i] = (byte) Math.max(-127, Math.min(127, Math.round(v)));
        }
        return feature;
    }

    /** Correlation of two features, clamped to 0..1; 0 when either is missing or flat. */
    static float score(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length || a.length == 0) {
            return 0;
        }
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= a.length;
        mb /= b.length;
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        if (aa == 0 || bb == 0) {
            return 0;
        }
        return (float) Math.max(0, Math.min(1, ab / Math.sqrt(aa * bb)));
    }

    /** The feature of the face found in the buffer, or null when it holds none. */
    static byte[] featureOf(FaceServiceResource resource, FaceBufferRef img) {
        FaceServiceResource.Image image = resource.image(img);
        int[] grey = grey(image);
        DetectResult dr = grey == null ? null : findFace(grey, image.width, image.height);
        return dr == null ? null : grid(grey, image.width, dr);
    }

    private static MatchResult best(byte[] feature, List<Person> persons) {
        MatchResult result = new MatchResult();
        for (Person person : persons) {
            float s = score(feature, person.getLightFeature());
            if (result.uuid == null || s > result.score) {
                result.score = s;
                result.uuid = person.getUuid();
            }
        }
        return result;
    }

    @Override
    public DetectResult detectFace(FaceBufferRef img, IBinder token) {
        FaceServiceResource.Image image = mResource.image(img);
        int[] grey = grey(image);
        return grey == null ? null : findFace(grey, image.width, image.height);
    }

    /** Keeps the face rectangle with the landmarks; the fit score is the box's bright share. */
    @Override
    public long extractLandmark(FaceBufferRef img, DetectResult dr, FaceLandmarksRef lm, IBinder token) {
        FaceServiceResource.Image image = mResource.image(img);
        FaceServiceResource.Landmarks landmarks = mResource.landmarks(lm);
        if (image == null || landmarks == null || dr == null || dr.left < 0 || dr.top < 0
                || dr.right > image.width || dr.bottom > image.height || dr.right <= dr.left || dr.bottom <= dr.top) {
            return 0;
        }
        synchronized (landmarks) {
            landmarks.rect = dr;
            landmarks.pos.score = stats(grey(image), image.width, dr)[2];
        }
        return 1;
    }

    /**
     * Pitch and yaw are the face centre's offset from the image centre (45 degrees at the edge),
     * roll 0; visLevel is the face's mean grey and clearLevel its contrast, both on 0..100.
     */
    @Override
    public FaceQuality inspectQuality(FaceBufferRef img, DetectResult dr, FaceLandmarksRef lm, IBinder token) {
        FaceServiceResource.Image image = mResource.image(img);
        if (image == null || dr == null) {
            return null;
        }
        float[] stats = stats(grey(image), image.width, dr);
        FaceQuality quality = new FaceQuality();
        quality.yawAngle = ((dr.left + dr.right) / image.width - 1) * 45;
        quality.pitchAngle = ((dr.top + dr.bottom) / image.height - 1) * 45;
        quality.visLevel = stats[0] * 100 / 255;
        quality.clearLevel = Math.min(100, stats[1] * 100 / 128);
        return quality;
    }

    @Override
    public int extractFeature(FaceBufferRef img, FaceLandmarksRef lm, FaceFeatureRef feature, IBinder token) {
        FaceServiceResource.Image image = mResource.image(img);
        FaceServiceResource.Landmarks landmarks = mResource.landmarks(lm);
        DetectResult rect = landmarks == null ? null : landmarks.rect;
        int[] grey = grey(image);
        if (grey == null || rect == null) {
            return 0;
        }
        return mResource.putFeature(feature, grid(grey, image.width, rect)) ? 1 : 0;
    }

    @Override
    public float matchFeature(FaceFeatureRef a, FaceFeatureRef b, IBinder token) {
        return score(mResource.feature(a), mResource.feature(b));
    }

    /** Best match among the persons of the type (the small-N members for SMALLN_PERSON_TYPE). */
    @Override
    public MatchResult matchFeatureInN(FaceFeatureRef feature, int personType, IBinder token) {
        return best(mResource.feature(feature), mPersons.ofType(personType));
    }

    /** Best match in each group of the persons of the type; persons with no group go under "". */
    @Override
    public GroupMatchResult matchFeatureByGroupInN(FaceFeatureRef feature, int personType, IBinder token) {
        Map<String, List<Person>> groups = new HashMap<>();
        for (Person person : mPersons.ofType(personType)) {
            String group = mPersons.getGroupIdByUuid(person.getUuid());
            groups.computeIfAbsent(group == null ? "" : group, k -> new ArrayList<>()).add(person);
        }
        GroupMatchResult result = new GroupMatchResult();
        byte[] f = mResource.feature(feature);
        for (Map.Entry<String, List<Person>> group : groups.entrySet()) {
            result.add(group.getKey(), best(f, group.getValue()));
        }
        return result;
    }

    /** Best match among the persons whose uuid is an administrator's. */
    @Override
    public MatchResult matchFeatureInAdmin(FaceFeatureRef feature, IBinder token) {
        return best(mResource.feature(feature), mPersons.admins());
    }

    /** The face's contrast: the standard deviation of its grey levels over 128, at most 1. */
    @Override
    public float detectAlive(FaceBufferRef img, FaceLandmarksRef lm, int type, IBinder token) {
        FaceServiceResource.Image image = mResource.image(img);
        FaceServiceResource.Landmarks landmarks = mResource.landmarks(lm);
        if (image == null || landmarks == null || landmarks.rect == null) {
            return 0;
        }
        return Math.min(1, stats(grey(image), image.width, landmarks.rect)[1] / 128);
    }

    /** The version last given to FaceService.updateVersion as a number, 0 if it is not one. */
    @Override
    public float getVersion() {
        try {
            return Float.parseFloat(mVersion);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
