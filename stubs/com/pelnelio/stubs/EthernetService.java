// Stand-in for the platform's ethernet service ("ethernet", android.net.IEthernetManager). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.content.Context;
import android.net.EthernetNetworkUpdateRequest;
import android.net.IEthernetManager;
import android.net.IEthernetServiceListener;
import android.net.IpConfiguration;
import android.net.connectivity.android.net.INetworkInterfaceOutcomeReceiver;
import android.net.connectivity.android.net.ITetheredInterfaceCallback;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's ethernet service ("ethernet", android.net.IEthernetManager), which
 * Robolectric does not provide. It keeps the IpConfiguration it is given per interface (a copy, as
 * a parcel would) and answers null for an interface it was given none for. The listener, tethering
 * and enable members are not used by the SDK and do nothing.
 */
public class EthernetService extends IEthernetManager.Stub {
    private static EthernetService sInstance;

    private final Map<String, IpConfiguration> mConfigs = new HashMap<>();

    public static synchronized EthernetService get() {
        if (sInstance == null) {
            sInstance = new EthernetService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService(Context.ETHERNET_SERVICE, IEthernetManager.class, get());
    }

    public synchronized void reset() {
        mConfigs.clear();
    }

    @Override
    public synchronized IpConfiguration getConfiguration(String iface) {
        IpConfiguration config = mConfigs.get(iface);
        return config == null ? null : new IpConfiguration(config);
    }

    @Override
    public synchronized void setConfiguration(String iface, IpConfiguration config) {
        mConfigs.put(iface, new IpConfiguration(config));
    }

    @Override
    public synchronized String[] getAvailableInterfaces() {
        return mConfigs.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized boolean isAvailable(String iface) {
        return mConfigs.containsKey(iface);
    }

    @Override
    public synchronized List<String> getInterfaceList() {
        return new ArrayList<>(mConfigs.keySet());
    }

    @Override
    public void addListener(IEthernetServiceListener listener) {
    }

    @Override
    public void removeListener(IEthernetServiceListener listener) {
    }

    @Override
    public void setIncludeTestInterfaces(boolean include) {
    }

    @Override
    public void requestTetheredInterface(ITetheredInterfaceCallback callback) {
    }

    @Override
    public void releaseTetheredInterface(ITetheredInterfaceCallback callback) {
    }

    /**
     * The platform service reports the result of an update, enable or disable to the listener;
     * this stub never calls the listener, so a caller waiting for that result gets no answer.
     */
    @Override
    public void updateConfiguration(String iface, EthernetNetworkUpdateRequest request,
            INetworkInterfaceOutcomeReceiver listener) {
    }

    @Override
    public void enableInterface(String iface, INetworkInterfaceOutcomeReceiver listener) {
    }

    @Override
    public void disableInterface(String iface, INetworkInterfaceOutcomeReceiver listener) {
    }

    @Override
    public void setEthernetEnabled(boolean enabled) {
    }
}
