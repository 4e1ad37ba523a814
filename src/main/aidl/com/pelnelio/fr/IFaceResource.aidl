package com.pelnelio.fr;

import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FacePos;
import com.pelnelio.utils.MemoryFile;

/** Face resources; image buffers hold packed B8G8R8 pixels. The last argument is the caller's token. */
interface IFaceResource {
    FaceBufferRef allocateImageBuffer(int width, int height, int pitch, int colorChannel, IBinder token);
    MemoryFile getSharedMemory(in FaceBufferRef ref, IBinder token);
    FaceFeatureRef allocateFaceFeature(IBinder token);
    FaceLandmarksRef allocateFaceLandmarks(IBinder token);
    void releaseImageBuffer(in FaceBufferRef ref, IBinder token);
    void releaseFaceFeature(in FaceFeatureRef ref, IBinder token);
    void releaseFaceLandmarks(in FaceLandmarksRef ref, IBinder token);
    byte[] getFaceFeature(in FaceFeatureRef ref, IBinder token);
    FacePos getFaceLandmarks(in FaceLandmarksRef ref, IBinder token);
    void setFaceFeature(in FaceFeatureRef ref, in byte[] feature, IBinder token);
}
