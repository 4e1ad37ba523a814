// Stand-in for the terminal's face service (package and action "com.pelnelio.server.fr"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.IFaceRecognitionCallback;
import com.pelnelio.fr.IFaceRecognizer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's face service (package and action "com.pelnelio.server.fr"), which is
 * not part of this SDK. It hands out its three sub-services: {@link FaceServiceResource}
 * ("resource"), {@link FaceServiceRobot} ("robot") and {@link FaceServicePersons} ("person"), and
 * keeps the version callbacks registered with it.
 */
public class FaceService extends IFaceRecognizer.Stub {
    private static FaceService sInstance;

    private final FaceServiceResource mResource = new FaceServiceResource();
    private final FaceServicePersons mPersons = new FaceServicePersons(mResource);
    private final FaceServiceRobot mRobot = new FaceServiceRobot(mResource, mPersons);
    private final Map<IBinder, IFaceRecognitionCallback> mCallbacks = new HashMap<>();

    public static synchronized FaceService get() {
        if (sInstance == null) {
            sInstance = new FaceService();
        }
        return sInstance;
    }

    /** Binds the service for the current Application, which changes per test. */
    static void install() {
        String name = FaceRecognizerManager.FACE_RECOGNIZER_SERVICE_INTERFACE_NAME;
        Intent intent = new Intent(name).setPackage(name);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(name, name + ".FaceRecognizerService"), get());
    }

    /**
     * For tests: the app's FaceRecognizerManager (made by getInstance with no listener and the main
     * looper if no one made it before), connected to this stand-in; if it is not connected yet, it
     * connects and the main looper is run until onServiceConnected.
     */
    public static FaceRecognizerManager connectedManager() {
        FaceRecognizerManager manager = FaceRecognizerManager.getInstance(RuntimeEnvironment.getApplication(),
                null, null);
        if (!manager.isConnected()) {
            if (!manager.isConnecting()) {
                manager.connect();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager;
    }

    /** The "resource" sub-service: image buffers, features and landmarks. */
    public FaceServiceResource resource() {
        return mResource;
    }

    /** The "robot" sub-service: detection, features and matching on the buffers' pixels. */
    public FaceServiceRobot robot() {
        return mRobot;
    }

    /** The "person" sub-service: persons, admins and the passes, groups and types tied to them. */
    public FaceServicePersons persons() {
        return mPersons;
    }

    /**
     * Forgets every buffer, feature, landmark, person and admin, and the version; the callbacks of
     * connected clients stay.
     */
    public synchronized void reset() {
        mResource.reset();
        mPersons.reset();
        mRobot.setVersion(FaceServiceRobot.FIRST_VERSION);
    }

    /**
     * Takes a new algorithm version (getVersion answers it) and tells every registered callback
     * through onVersionUpdated, in the caller's thread.
     */
    public void updateVersion(String version) throws RemoteException {
        mRobot.setVersion(version);
        List<IFaceRecognitionCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mCallbacks.values());
        }
        for (IFaceRecognitionCallback cb : callbacks) {
            cb.onVersionUpdated(version);
        }
    }

    @Override
    public String getVendor() {
        return "stand-in";
    }

    @Override
    public boolean serviceReady() {
        return true;
    }

    @Override
    public IBinder getService(String name) {
        switch (name) {
            case FaceRecognizerManager.FACE_RESOURCE_SERVICE:
                return mResource;
            case FaceRecognizerManager.FACE_ROBOT_SERVICE:
                return mRobot;
            case FaceRecognizerManager.PERSON_SERVICE:
                return mPersons;
            default:
                return null;
        }
    }

    @Override
    public synchronized void registerOrUpdateFaceRecognitionCallback(IFaceRecognitionCallback cb, IBinder token) {
        mCallbacks.put(token, cb);
    }

    @Override
    public synchronized void unregisterFaceRecognitionCallback(IFaceRecognitionCallback cb, IBinder token) {
        if (mCallbacks.get(token) == cb) {
            mCallbacks.remove(token);
        }
    }
}
