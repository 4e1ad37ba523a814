// Stand-in for the terminal's SaaS data exchange service ("data_exchange"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.dataexchange.DataExchangeManager;
import com.pelnelio.dataexchange.IConnectionCallback;
import com.pelnelio.dataexchange.IDataExchangeManager;
import com.pelnelio.dataexchange.IListener;

import org.robolectric.shadows.ShadowServiceManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the terminal's SaaS data exchange service ("data_exchange"), which is not part of
 * this SDK. It keeps command listeners per operation id and pushes to them the commands a test
 * sends (push); a command that needs confirming stays open until receiverCmdConfirm names its
 * request id. testConnection and activateDevice ("url", "port" and "deviceId" in the params) open
 * a TCP connection to the server named; activation connects the device. Each request is answered
 * through its callback with the request's operation id. die() acts out the service's death.
 */
public class DataExchangeService extends IDataExchangeManager.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNREACHABLE = 1;

    private static DataExchangeService sInstance;

    private final Map<Integer, List<IListener>> mListeners = new HashMap<>();
    private final Set<String> mOpenRequests = new HashSet<>();
    private final List<DeathRecipient> mDeathRecipients = new ArrayList<>();
    private String mDeviceId;

    public static synchronized DataExchangeService get() {
        if (sInstance == null) {
            sInstance = new DataExchangeService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService("data_exchange", IDataExchangeManager.class, get());
    }

    /** Forgets listeners, open requests and the activation, as a restarted service would. */
    public synchronized void reset() {
        mListeners.clear();
        mOpenRequests.clear();
        mDeviceId = null;
    }

    /** Acts out the service's death: it restarts empty and every death recipient hears of it. */
    public void die() {
        List<DeathRecipient> recipients;
        synchronized (this) {
            reset();
            recipients = new ArrayList<>(mDeathRecipients);
            mDeathRecipients.clear();
        }
        for (DeathRecipient r : recipients) {
            r.binderDied();
        }
    }

    /** Sends a command from the server to the listeners of operationId; returns how many heard it. */
    public synchronized int push(int operationId, String serverReqId, String cmd, boolean needConfirm)
            throws RemoteException {
        List<IListener> listeners = mListeners.get(operationId);
        if (listeners == null) {
            return 0;
        }
        if (needConfirm) {
            mOpenRequests.add(serverReqId);
        }
        for (IListener l : listeners) {
            l.onCommand(cmd, needConfirm, mDeviceId);
        }
        return listeners.size();
    }

    /**
     * Android's Binder ignores linkToDeath on a local object, since that object never dies. Here
     * the recipient is kept, so that die() can call it.
     */
    @Override
    public synchronized void linkToDeath(DeathRecipient recipient, int flags) {
        mDeathRecipients.add(recipient);
    }

    /**
     * Android's Binder always returns true here and holds no recipients. Here it returns false for
     * a recipient that was never linked, or that was already dropped by die().
     */
    @Override
    public synchronized boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mDeathRecipients.remove(recipient);
    }

    @Override
    public synchronized void registerListener(IListener listener, int[] operationIds) {
        for (int id : operationIds) {
            List<IListener> listeners = mListeners.get(id);
            if (listeners == null) {
                listeners = new ArrayList<>();
                mListeners.put(id, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public synchronized void unregisterCallback(IListener listener) {
        for (List<IListener> listeners : mListeners.values()) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean testConnection(String url, String port, IConnectionCallback cb, int operationId)
            throws RemoteException {
        return connect(url, port, cb, operationId);
    }

    @Override
    public boolean activateDevice(Map params, IConnectionCallback cb, int operationId)
            throws RemoteException {
        String deviceId = (String) params.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return refuse(cb, operationId);
        }
        if (!connect((String) params.get("url"), (String) params.get("port"), cb, operationId)) {
            return false;
        }
        synchronized (this) {
            mDeviceId = deviceId;
        }
        return true;
    }

    @Override
    public boolean receiverCmdConfirm(String serverReqId, IConnectionCallback cb, int operationId)
            throws RemoteException {
        boolean open;
        synchronized (this) {
            open = mOpenRequests.remove(serverReqId);
        }
        if (!open) {
            return refuse(cb, operationId);
        }
        cb.onResponse(RESULT_OK, operationId, serverReqId, null);
        return true;
    }

    @Override
    public synchronized boolean isNettyConnected() {
        return mDeviceId != null;
    }

    @Override
    public boolean serviceReady() {
        return true;
    }

    /** Opens and closes a TCP connection to url:port; answers cb and returns whether it opened. */
    private boolean connect(String url, String port, IConnectionCallback cb, int operationId)
            throws RemoteException {
        int p;
        try {
            p = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return refuse(cb, operationId);
        }
        if (url == null || url.isEmpty()) {
            return refuse(cb, operationId);
        }
        String host = url.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[:/].*$", "");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, p), 1000);
        } catch (Exception e) {
            cb.onFailure(RESULT_UNREACHABLE, operationId, DataExchangeManager.RESPONSE_MSG_SERVER_UNAVAILABLE);
            return false;
        }
        cb.onResponse(RESULT_OK, operationId, url + ":" + port, null);
        return true;
    }

    private boolean refuse(IConnectionCallback cb, int operationId) throws RemoteException {
        cb.onFailure(DataExchangeManager.RESPONSE_STATE_PARAM_ERROR, operationId,
                DataExchangeManager.RESPONSE_MSG_PARAM_ERROR);
        return false;
    }
}
