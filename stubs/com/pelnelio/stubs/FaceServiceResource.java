// Stand-in for the face service's "resource" sub-service (part of FaceService). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.Binder;
import android.os.IBinder;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FacePos;
import com.pelnelio.fr.IFaceResource;
import com.pelnelio.utils.MemoryFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the face service's "resource" sub-service (part of {@link FaceService}): image
 * buffers in shared memory of width*height*3 bytes (packed B8G8R8), features and landmarks, each
 * known by the token of the reference it hands out.
 */
public class FaceServiceResource extends IFaceResource.Stub {
    /** An image buffer: its size and the shared memory the service keeps mapped. */
    static final class Image {
        final int width;
        final int height;
        final MemoryFile file;

        Image(int width, int height, MemoryFile file) {
            this.width = width;
            this.height = height;
            this.file = file;
        }
    }

    /** Landmarks: the fit score reported, and the face rectangle they were taken from. */
    static final class Landmarks {
        final FacePos pos = new FacePos();
        DetectResult rect;
    }

    private final Map<IBinder, Image> mImages = new HashMap<>();
    private final Map<IBinder, byte[]> mFeatures = new HashMap<>();
    private final Map<IBinder, Landmarks> mLandmarks = new HashMap<>();

    synchronized void reset() {
        for (Image image : mImages.values()) {
            image.file.close();
        }
        mImages.clear();
        mFeatures.clear();
        mLandmarks.clear();
    }

    /** Number of image buffers, features and landmarks allocated and not yet released. */
    public synchronized int liveCount() {
        return mImages.size() + mFeatures.size() + mLandmarks.size();
    }

    synchronized Image image(FaceBufferRef ref) {
        return ref == null ? null : mImages.get(ref.getToken());
    }

    synchronized Landmarks landmarks(FaceLandmarksRef ref) {
        return ref == null ? null : mLandmarks.get(ref.getToken());
    }

    synchronized byte[] feature(FaceFeatureRef ref) {
        return ref == null ? null : mFeatures.get(ref.getToken());
    }

    synchronized boolean putFeature(FaceFeatureRef ref, byte[] feature) {
        if (ref == null || !mFeatures.containsKey(ref.getToken())) {
            return false;
        }
        mFeatures.put(ref.getToken(), feature.clone());
        return true;
    }

    @Override
    public synchronized FaceBufferRef allocateImageBuffer(int width, int height, int pitch, int colorChannel,
            IBinder token) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            FaceBufferRef ref = new FaceBufferRef(new Binder());
            mImages.put(ref.getToken(), new Image(width, height, new MemoryFile("face", width * height * 3)));
            return ref;
        } catch (IOException e) {
            return null;
        }
    }

    /** A new MemoryFile over the buffer's shared memory, as a caller across Binder receives it. */
    @Override
    public MemoryFile getSharedMemory(FaceBufferRef ref, IBinder token) {
        Image image = image(ref);
        return image == null ? null : StandIns.copy(image.file, MemoryFile.CREATOR);
    }

    @Override
    public synchronized FaceFeatureRef allocateFaceFeature(IBinder token) {
        FaceFeatureRef ref = new FaceFeatureRef(new Binder());
        mFeatures.put(ref.getToken(), null);
        return ref;
    }

    @Override
    public synchronized FaceLandmarksRef allocateFaceLandmarks(IBinder token) {
        FaceLandmarksRef ref = new FaceLandmarksRef(new Binder());
        mLandmarks.put(ref.getToken(), new Landmarks());
        return ref;
    }

    @Override
    public synchronized void releaseImageBuffer(FaceBufferRef ref, IBinder token) {
        Image image = ref == null ? null : mImages.remove(ref.getToken());
        if (image != null) {
            image.file.close();
        }
    }

    @Override
    public synchronized void releaseFaceFeature(FaceFeatureRef ref, IBinder token) {
        if (ref != null) {
            mFeatures.remove(ref.getToken());
        }
    }

    @Override
    public synchronized void releaseFaceLandmarks(FaceLandmarksRef ref, IBinder token) {
        if (ref != null) {
            mLandmarks.remove(ref.getToken());
        }
    }

    @Override
    public synchronized byte[] getFaceFeature(FaceFeatureRef ref, IBinder token) {
        byte[] feature = feature(ref);
        return feature == null ? null : feature.clone();
    }

    @Override
    public synchronized FacePos getFaceLandmarks(FaceLandmarksRef ref, IBinder token) {
        Landmarks landmarks = landmarks(ref);
        return landmarks == null ? null : StandIns.copy(landmarks.pos, FacePos.CREATOR);
    }

    @Override
    public void setFaceFeature(FaceFeatureRef ref, byte[] feature, IBinder token) {
        putFeature(ref, feature);
    }
}
