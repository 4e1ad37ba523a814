package com.pelnelio.fr;

import com.pelnelio.fr.DetectResult;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceLandmarksRef;
import com.pelnelio.fr.FaceQuality;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.MatchResult;

/** The face algorithms; extractLandmark and extractFeature report success as 1. */
interface IFaceSharedRobot {
    DetectResult detectFace(in FaceBufferRef img, IBinder token);
    long extractLandmark(in FaceBufferRef img, in DetectResult dr, in FaceLandmarksRef lm, IBinder token);
    FaceQuality inspectQuality(in FaceBufferRef img, in DetectResult dr, in FaceLandmarksRef lm, IBinder token);
    int extractFeature(in FaceBufferRef img, in FaceLandmarksRef lm, in FaceFeatureRef feature, IBinder token);
    float matchFeature(in FaceFeatureRef a, in FaceFeatureRef b, IBinder token);
    MatchResult matchFeatureInN(in FaceFeatureRef feature, int personType, IBinder token);
    GroupMatchResult matchFeatureByGroupInN(in FaceFeatureRef feature, int personType, IBinder token);
    MatchResult matchFeatureInAdmin(in FaceFeatureRef feature, IBinder token);
    float detectAlive(in FaceBufferRef img, in FaceLandmarksRef lm, int type, IBinder token);
    float getVersion();
}
