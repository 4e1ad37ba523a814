/*
 * Gives the rest of the program one process-wide client for a binder service registered as
 * "settings_manager", which stores string key/value settings. Reads go through an in-memory map
 * that is filled on cache misses and kept current by a property-changed callback the service calls
 * back into. A dedicated handler thread keeps reconnecting until the service is found, and again
 * after it dies, clearing the map each time a connection is made. The same object also edits the
 * eth0 Ethernet IP configuration, and it works out face-match thresholds from the active scene
 * setting.
 */
package com.pelnelio.settingsmanager;

import android.content.Context;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkUtils;
import android.net.StaticIpConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.app.LocalePicker;
import com.pelnelio.BBoxManagerBase;
import com.pelnelio.device.DeviceManager;
import com.pelnelio.device.output.DoorCmdInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsManager implements BBoxManagerBase {
    private static final String TAG = SettingsManager.class.getSimpleName();
    /**
     * Message code that the handler treats as a reconnect attempt; its retries loop until
     * getService succeeds.
     */
    private static final int TRY_CONNECT_SERVICE = 0;
    /**
     * Delay before the first reconnect after a binder death, while 20 ms is used at startup and
     * between failed retries.
     */
    private static final int DELAY_MILLIS = 1000;
    private static final int DELAY_SEND_MILLIS = 20;
    /**
     * Codes stored under bbox.setting.matchlevel that getThreshold maps to the quick, safety or
     * custom key families.
     */
    private static final String QUICK_SCENE = "0";
    private static final String SAFE_SCENE = "1";
    private static final String CUSTOM_SCENE = "2";
    /**
     * Per-scene fallbacks used when a threshold key is absent or not a valid integer.
     */
    private static final int LIVE_VISIBLELIGHT_THRESHOLD = 50;
    private static final int LIVE_NIR_THRESHOLD = 50;
    private static final int QUICK_LIVE_VISIBLELIGHT_THRESHOLD = 0;
    private static final int QUICK_LIVE_NIR_THRESHOLD = 0;
    private static final int ONE_VISIBLELIGHT_THRESHOLD = 70;
    private static final int DEFAULT_LIGHT_THRESHOLD = 80;
    private static final int DEFAULT_NIR_THRESHOLD = 0;
    /**
     * Returned when the scene is empty, when a custom per-id lookup has no id or the service is
     * unreachable, and as the fallback for per-id custom keys.
     */
    private final int DEFAULT_RESULT = 100;

    /**
     * Selects which threshold key each scene getter reads; ONE_VISIBLE is the last branch in each,
     * so any other value also lands there.
     */
    enum ParamType {
        LIVE_VISIBLE, LIVE_NIR, N_VISIBLE, N_NIR, ONE_VISIBLE
    }

    /**
     * Null while disconnected; checkServiceConnected turns that null into a RemoteException so
     * every caller handles disconnection the same way as a remote failure.
     */
    private IBboxPropertyService mService;
    /**
     * Copy-on-write so that listeners can be iterated while others register or unregister.
     */
    private List<SettingsChangedCallback> mCallbacks;
    private static SettingsManager sInstance = null;
    private static final String NETWORK_MODE = "1";
    private final HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Guarded by the instance lock through the synchronized helpers, and holds only non-null
     * values, so a null from the map always means a miss.
     */
    private final Map<String, String> mCachedKeyValue;
    /**
     * On death the proxy is dropped and a reconnect is scheduled one second later on the handler
     * thread.
     */
    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Log.e(TAG, "binder died");
            mService = null;
            mHandler.sendEmptyMessageDelayed(TRY_CONNECT_SERVICE, DELAY_MILLIS);
        }
    };

    /**
     * Returns false when no binder is published under the name; on success it links for death
     * notice and registers the change callback, so updates start flowing into the cache.
     */
    private boolean getService() {
        IBinder binder = ServiceManager.getService("settings_manager");
        if (binder == null) {
            return false;
        }
        mService = IBboxPropertyService.Stub.asInterface(binder);
        try {
            mService.asBinder().linkToDeath(mDeathRecipient, 0);
            mService.registerCallback(mCallbackStub);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void checkServiceConnected() throws RemoteException {
        if (mService == null) {
            throw new RemoteException("server disconnected!!!");
        }
    }

    /**
     * Runs on a binder thread; each call takes the instance lock through the cache helpers and
     * listener dispatch.
     */
    private final IPropertyChangedCallback mCallbackStub = new IPropertyChangedCallback.Stub() {
        @Override
        public void onPropertyChanged(String key, String newValue, String oldValue)
                throws RemoteException {
            // A null new value means the key was removed: it is dropped from the cache and
            // listeners are not told.
            if (newValue == null) {
                removeFromCache(key);
            } else {
                addToCache(key, newValue);
                SettingsManager.this.onPropertyChanged(key, newValue, oldValue);
            }
        }

        @Override
        public void onReset() throws RemoteException {
            // After a service-wide reset every cached value is stale, so the whole map is cleared
            // before listeners hear onReset.
            clearCache();
            onPropertyReset();
        }
    };

    /**
     * Private because instances come only from getInstance; the first connection attempt runs on
     * the calling thread.
     */
    private SettingsManager() {
        mCallbacks = new CopyOnWriteArrayList<>();
        mCachedKeyValue = new HashMap<>();
        // Reconnect attempts run on this thread so callers are never blocked by retries.
        mHandlerThread = new HandlerThread("settings_handler_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TRY_CONNECT_SERVICE:
                        if (!getService()) {
                            mHandler.sendEmptyMessageDelayed(TRY_CONNECT_SERVICE,
                                    DELAY_SEND_MILLIS);
                        } else {
                            // A new connection clears the cache so values read before it are
                            // fetched again from the service.
                            clearCache();
                        }
                        break;
                }
            }
        };
        // If the service is not yet up, retries continue every 20 ms on the handler thread until
        // it appears; until then every remote call fails.
        if (!getService()) {
            mHandler.sendEmptyMessageDelayed(TRY_CONNECT_SERVICE, DELAY_SEND_MILLIS);
        }
    }

    private synchronized void onPropertyReset() {
        for (SettingsChangedCallback callback : mCallbacks) {
            callback.onReset();
        }
    }

    private synchronized void onPropertyChanged(String key, String newValue, String oldValue) {
        // This one key also switches the app's own logging on or off, before listeners are
        // notified.
        if ("persist.app.log.enable".equals(key)) {
            com.pelnelio.utils.Log.setEnabledInternal(Boolean.parseBoolean(newValue));
        }
        for (SettingsChangedCallback callback : mCallbacks) {
            callback.onPropertyChanged(key, newValue, oldValue);
        }
    }

    /**
     * Synchronized on the class so that concurrent first calls still build only one instance.
     */
    public static synchronized SettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManager();
        }
        return sInstance;
    }

    /**
     * Failures are only printed. The cache is not written here; a cached old value stays until the
     * service reports the change through the callback.
     */
    public void set(String key, String value) {
        try {
            checkServiceConnected();
            mService.set(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private synchronized void clearCache() {
        mCachedKeyValue.clear();
    }

    /**
     * Called from get while the lock is held, so the binder call runs under the instance lock too.
     */
    private synchronized String getFromRemote(String key) throws RemoteException {
        checkServiceConnected();
        String value = mService.get(key);
        if (value != null) {
            addToCache(key, value);
        }
        return value;
    }

    private synchronized void addToCache(String key, String value) {
        if (value != null) {
            if (mCachedKeyValue.containsKey(key)) {
                mCachedKeyValue.put(key, value);
            } else {
                mCachedKeyValue.put(key, value);
            }
        }
    }

    private synchronized void removeFromCache(String key) {
        mCachedKeyValue.remove(key);
    }

    /**
     * Cache first, remote second; a key the service lacks comes back null and is asked for again
     * on every call, since nulls are never cached.
     */
    public synchronized String get(String key) throws RemoteException {
        String value = mCachedKeyValue.get(key);
        if (value == null) {
            value = getFromRemote(key);
        }
        return value;
    }

    /**
     * Returns def when the key is absent or the service cannot be reached; an empty stored string
     * is returned as is.
     */
    public String getString(String key, String def) {
        String value = null;
        try {
            value = get(key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return value == null ? def : value;
    }

    /**
     * Always asks the service and never the cache; false also stands for a disconnected service.
     */
    public boolean isExisted(String key) {
        try {
            checkServiceConnected();
            return mService.isExisted(key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Absent gives def, while any present value other than "true" (any case) gives false, e.g. "1"
     * gives false.
     */
    public boolean getBoolean(String key, boolean def) {
        String value = null;
        try {
            value = get(key);
            if (value == null) {
                return def;
            }
            return Boolean.parseBoolean(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Absent keys give false, since Boolean.parseBoolean returns false for null.
     */
    public boolean getBoolean(String key) throws RemoteException {
        String value = get(key);
        return Boolean.parseBoolean(value);
    }

    /**
     * An absent key reaches Integer.parseInt as null, which throws NumberFormatException, so def
     * is returned; e.g. "abc" or a missing key both give def.
     */
    public int getInt(String key, int def) {
        String value;
        try {
            value = get(key);
            return Integer.parseInt(value);
        } catch (NumberFormatException | RemoteException e) {
            Log.e(TAG, "getInt " + key + " happened exception");
        }
        return def;
    }

    /**
     * Unlike the default-taking form, a missing or non-numeric value surfaces as
     * NumberFormatException.
     */
    public int getInt(String key) throws RemoteException, NumberFormatException {
        String value = get(key);
        return Integer.parseInt(value);
    }

    public long getLong(String key, long def) {
        String value;
        try {
            value = get(key);
            return Long.parseLong(value);
        } catch (NumberFormatException | RemoteException e) {
            Log.e(TAG, "getLong " + key + " happened exception");
        }
        return def;
    }

    public long getLong(String key) throws RemoteException, NumberFormatException {
        String value = get(key);
        return Long.parseLong(value);
    }

    /**
     * Null is checked first here, because Float.parseFloat(null) throws NullPointerException,
     * which this catch would not cover.
     */
    public float getFloat(String key, float def) {
        String value;
        try {
            value = get(key);
            if (value == null) {
                return def;
            }
            return Float.parseFloat(value);
        } catch (NumberFormatException | RemoteException e) {
            Log.e(TAG, "getFloat " + key + " happened exception");
        }
        return def;
    }

    /**
     * A null value is turned into NumberFormatException so callers see one exception type for
     * missing and malformed values.
     */
    public float getFloat(String key) throws RemoteException, NumberFormatException {
        String value = get(key);
        if (value == null) {
            throw new NumberFormatException("Getting null");
        }
        return Float.parseFloat(value);
    }

    /**
     * The cache entry is dropped before the connection check, so it goes even when the service is
     * down and the RemoteException is thrown.
     */
    public synchronized void remove(String key) throws RemoteException {
        removeFromCache(key);
        checkServiceConnected();
        mService.remove(key);
    }

    /**
     * The cache is cleared even if the service is down. After a remote reset the door flag is
     * written back as false and a close command is sent; a disconnection skips both.
     */
    public void resetAllConfigs() {
        try {
            clearCache();
            checkServiceConnected();
            mService.resetAllConfigs();
            setAlwaysOpenDoor(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The contains check keeps the list free of duplicates by equals, so registering twice still
     * gives one notification per change.
     */
    public synchronized void registerCallback(SettingsChangedCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public synchronized void unRegisterCallback(SettingsChangedCallback callback) {
        if (mCallbacks.contains(callback)) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * The callback is wrapped in a binder stub; when the service is down it is never called and
     * the failure is only printed.
     */
    public void importLocalConfig(String filePath, SettingsCallback callback) {
        try {
            checkServiceConnected();
            mService.importLocalConfig(filePath, createCallback(callback));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when disconnected or when the remote call fails.
     */
    public String exportLocalConfig() {
        try {
            checkServiceConnected();
            return mService.exportLocalConfig();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateLocale(Locale locale) {
        LocalePicker.updateLocale(locale);
    }

    //=============================start system network setting=================================
    private StaticIpConfiguration mStaticIp;
    private static final String ETH_INTERFACE = "eth0";
    private EthernetManager mEthManager;
    private IpConfiguration mIc;

    public void initNetworkConfig(Context context) {
        // A fresh empty configuration that setIp, setGateway and setDns fill in; it is created
        // before the checks below, so it exists even if they throw.
        mStaticIp = new StaticIpConfiguration();
        mEthManager = (EthernetManager) context.getSystemService(Context.ETHERNET_SERVICE);
        if (null != mEthManager) {
            mIc = mEthManager.getConfiguration(ETH_INTERFACE);
            if (null != mIc) {
                // mSip holds the static part currently applied to eth0 and is what the getters
                // read, separate from the mStaticIp being built.
                mSip = mIc.getStaticIpConfiguration();
            } else {
                throw new IllegalArgumentException("IpConfiguration should not null!!");
            }
        } else {
            throw new IllegalArgumentException("EthernetManager should not null!!");
        }
    }

    private InetAddress mInetaddr;

    public InetAddress getInetaddr(String ipaddr) {
        // Also kept in mInetaddr, which is overwritten on each call.
        mInetaddr = NetworkUtils.numericToInetAddress(ipaddr);
        return mInetaddr;
    }

    /**
     * Only stages the value in mStaticIp; nothing reaches the interface until
     * setStaticConfiguration.
     */
    public void setGateway(String gateWay) throws IllegalArgumentException {
        if (null != mStaticIp) {
            mStaticIp.gateway = NetworkUtils.numericToInetAddress(gateWay);
        } else {
            throw new IllegalArgumentException("static ip should not null");
        }
    }

    /**
     * Each call appends another server, and mStaticIp is not reset after applying, so repeated
     * calls accumulate, e.g. two calls give a list of two.
     */
    public void setDns(String dns1) throws IllegalArgumentException {
        InetAddress dnsaddr1 = NetworkUtils.numericToInetAddress(dns1);
        if (null != mStaticIp) {
            mStaticIp.dnsServers.add(dnsaddr1);
        } else {
            throw new IllegalArgumentException("static ip should not null");
        }
    }

    /**
     * Applies whatever has been collected in the static configuration through setIp, setGateway
     * and setDns, then reads the configuration back for the getters.
     */
    public void setStaticConfiguration() throws IllegalArgumentException {
        // Proxy is set to none, so any proxy set on the interface before is dropped when this is
        // applied.
        IpConfiguration sip = new IpConfiguration(IpConfiguration.IpAssignment.STATIC,
                IpConfiguration.ProxySettings.NONE, mStaticIp, null);
        if (null != sip) {
            if (null != mEthManager) {
                mEthManager.setConfiguration(ETH_INTERFACE, sip);
                // Reading back after the set makes isDHSP and the getters reflect what the manager
                // now holds rather than what was sent.
                mIc = mEthManager.getConfiguration(ETH_INTERFACE);
                mSip = mIc.getStaticIpConfiguration();
            }
        } else {
            throw new IllegalArgumentException("static ip should not null");
        }
    }

    /**
     * Reports the assignment read in initNetworkConfig or after the last configuration set.
     */
    public boolean isDHSP() {
        // Only DHCP gives true; STATIC or any other assignment gives false.
        if (null != mIc) {
            IpConfiguration.IpAssignment ipagn = mIc.getIpAssignment();
            if (ipagn == IpConfiguration.IpAssignment.DHCP) {
                return true;
            }
        } else {
            throw new IllegalArgumentException("IpConfiguration should not null!!");
        }
        return false;
    }

    /**
     * Read by getIp, getGateWay and getDns; null when the last read configuration has no static
     * part.
     */
    private StaticIpConfiguration mSip;
    LinkAddress mLaddr;
    InetAddress mGw;
    private ArrayList<InetAddress> mDnsservers;

    /**
     * These getters return values from the configuration read in initNetworkConfig or after the
     * last configuration set, and throw if it had no static part.
     */
    public LinkAddress getIp() {
        if (null != mSip) {
            mLaddr = mSip.ipAddress;
        } else {
            throw new IllegalStateException("StaticIpConfiguration should not null");
        }
        return mLaddr;
    }

    public InetAddress getGateWay() {
        if (null != mSip) {
            mGw = mSip.gateway;
        } else {
            throw new IllegalStateException("StaticIpConfiguration should not null");
        }
        return mGw;
    }

    public ArrayList<InetAddress> getDns() {
        if (null != mSip) {
            // This is the configuration's own list object, so changing the returned list changes
            // mSip.
            mDnsservers = mSip.dnsServers;
        } else {
            throw new IllegalStateException("StaticIpConfiguration should not null");
        }
        return mDnsservers;
    }

    /**
     * Switches Ethernet to DHCP with no proxy and reads the configuration back for the getters;
     * does nothing if initNetworkConfig has not obtained the manager.
     */
    public void setDHCPConfig() {
        if (null != mEthManager) {
            mEthManager.setConfiguration(ETH_INTERFACE,
                    new IpConfiguration(IpConfiguration.IpAssignment.DHCP,
                            IpConfiguration.ProxySettings.NONE, null, null));
            mIc = mEthManager.getConfiguration(ETH_INTERFACE);
            // If the DHCP configuration read back has no static part, mSip becomes null and the
            // getters throw until a static configuration is applied.
            mSip = mIc.getStaticIpConfiguration();
        }
    }

    /**
     * Stages the address in mStaticIp like setGateway; it takes effect only through
     * setStaticConfiguration.
     */
    public void setIp(LinkAddress linkIp) throws IllegalArgumentException {
        if (null != mStaticIp) {
            mStaticIp.ipAddress = linkIp;
        } else {
            throw new IllegalArgumentException("static ip should not null");
        }
    }

    /**
     * These lookups delegate to ParamDB without touching the connection check or the cache held
     * here.
     */
    public String getVisibleLightKeyById(String id) throws RemoteException {
        return ParamDB.getVisibleLightKeyById(id);
    }

    public String getVisibleLightKeyByName(String name) throws RemoteException {
        return ParamDB.getVisibleLightKeyByName(name);
    }

    public String getNirKeyById(String id) throws RemoteException {
        return ParamDB.getNirKeyById(id);
    }

    public String getNirKeyByName(String name) throws RemoteException {
        return ParamDB.getNirKeyByName(name);
    }

    public String getParamDBNameKeyById(String id) throws RemoteException {
        return ParamDB.getParamDBNameKeyById(id);
    }

    public String getParamDBNameKeyByName(String name) throws RemoteException {
        return ParamDB.getParamDBNameKeyByName(name);
    }

    /**
     * The returned stub forwards the service's result to settingsCallback on whichever thread the
     * binder call arrives on.
     */
    private synchronized IPropertyConfigCallback createCallback(SettingsCallback settingsCallback) {
        return new IPropertyConfigCallback.Stub() {
            @Override
            public void onSucceed() throws RemoteException {
                settingsCallback.onSucceed();
            }

            @Override
            public void onFailure() throws RemoteException {
                settingsCallback.onFailure();
            }
        };
    }

    public boolean createLocalParamDB(List<String> list) throws RemoteException {
        checkServiceConnected();
        return mService.createLocalParamDB(list);
    }

    public boolean isParamDBExisted(String name) throws RemoteException {
        checkServiceConnected();
        return mService.isParamDBExisted(name);
    }

    public boolean removeLocalParamDB(String name) throws RemoteException {
        checkServiceConnected();
        return mService.removeLocalParamDB(name);
    }

    public boolean removeLocalAllParamDB() throws RemoteException {
        checkServiceConnected();
        return mService.removeLocalAllParamDB();
    }

    public boolean importLocalParamDB(List<HashMap<String, String>> list) throws RemoteException {
        checkServiceConnected();
        return mService.importLocalParamDB(list);
    }

    public List<HashMap<String, String>> exportParamDB() throws RemoteException {
        checkServiceConnected();
        // Chooses the source by mode: persist.setting.activeMode "1" gives the service's network
        // list, and any other value, or none, gives the local export.
        if (isNetworkMode()) {
            return mService.getParamDataBaseList();
        } else {
            return mService.exportLocalParamDB();
        }
    }

    public String getParamDBSwitchKeyById(String id) throws RemoteException {
        return ParamDB.getParamDBSwitchKeyById(id);
    }

    public String getParamDBSwitchKeyByName(String name) throws RemoteException {
        return ParamDB.getParamDBSwitchKeyByName(name);
    }

    /**
     * Reads Android system properties directly, bypassing both the service and the cache.
     */
    public String getSystemProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }

    private boolean isNetworkMode() throws RemoteException {
        // Goes through get, so a cached mode is used without a remote call.
        String active_mode = get("persist.setting.activeMode");
        return NETWORK_MODE.equals(active_mode);
    }

    @Override
    public boolean serviceReady() {
        try {
            // Only checks that a proxy is held; it makes no remote call, so a service that just
            // died may still count as ready until binderDied runs.
            checkServiceConnected();
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Requires at least two entries, reads only the first two and replaces the DNS servers of the
     * given LinkProperties; nothing here touches mStaticIp or the interface.
     */
    public void setDns(List<String> dns1, LinkProperties properties) {
        InetAddress dnsaddr1 = NetworkUtils.numericToInetAddress(dns1.get(0));
        InetAddress dnsaddr2 = NetworkUtils.numericToInetAddress(dns1.get(1));
        Collection<InetAddress> ina = new ArrayList<>();
        ina.add(dnsaddr1);
        ina.add(dnsaddr2);
        properties.setDnsServers(ina);
    }

    /* set always open door mode */
    private void setAlwaysOpenDoor(boolean isChecked) {
        // The flag is persisted through set first and then the matching door command is sent: true
        // gives ALWAYS_OPEN and false gives CLOSE.
        DoorCmdInfo doorCmdInfo = new DoorCmdInfo();
        if (isChecked) {
            set("bbox.door.always.open", "true");
            doorCmdInfo.setCmd(DoorCmdInfo.DoorCmd.ALWAYS_OPEN);
            DeviceManager.getInstance().sendCmd(
                    doorCmdInfo.getDeviceType(),
                    doorCmdInfo);
        } else {
            set("bbox.door.always.open", "false");
            doorCmdInfo.setCmd(DoorCmdInfo.DoorCmd.CLOSE);
            DeviceManager.getInstance().sendCmd(
                    doorCmdInfo.getDeviceType(),
                    doorCmdInfo);
        }
    }

    public int getLiveVisibleThreshold() {
        return getThreshold(ParamType.LIVE_VISIBLE, null);
    }

    public int getLiveNirThreshold() {
        return getThreshold(ParamType.LIVE_NIR, null);
    }

    public int get1CpNVisibleThreshold(String id) {
        return getThreshold(ParamType.N_VISIBLE, id);
    }

    public int get1CpNNirThreshold(String id) {
        return getThreshold(ParamType.N_NIR, id);
    }

    public int get1Cp1VisibleThreshold() {
        return getThreshold(ParamType.ONE_VISIBLE, null);
    }

    /**
     * The scene defaults to "1" (safety) when absent, while an empty string returns 100 and an
     * unrecognised code also uses safety; e.g. scene "0" with LIVE_VISIBLE and no key set gives 0.
     */
    private int getThreshold(ParamType type, String id) {
        String scene = getString("bbox.setting.matchlevel", SAFE_SCENE);
        if (TextUtils.isEmpty(scene)) {
            Log.e(TAG,"scene is null!");
            return DEFAULT_RESULT;
        }
        switch (scene) {
            case QUICK_SCENE:
                return getQuickThreshold(type);
            case SAFE_SCENE:
                return getSafetyThreshold(type);
            case CUSTOM_SCENE:
                return getCustomThreshold(type, id);
            default:
                return getSafetyThreshold(type);
        }
    }

    /**
     * Same key layout as the safety family but with liveness defaults of 0, so unset quick
     * liveness thresholds pass everything.
     */
    private int getQuickThreshold(ParamType type) {
        if (ParamType.LIVE_VISIBLE.equals(type)) {
            return getInt("bbox.setting.quick.matchThreshold.liveThreshold", QUICK_LIVE_VISIBLELIGHT_THRESHOLD);
        } else if (ParamType.LIVE_NIR.equals(type)) {
            return getInt("bbox.setting.quick.matchThreshold.liveNirthreshold", QUICK_LIVE_NIR_THRESHOLD);
        } else if (ParamType.N_VISIBLE.equals(type)) {
            return getInt("bbox.setting.quick.matchThreshold.visibleLight.threshold", DEFAULT_LIGHT_THRESHOLD);
        } else if (ParamType.N_NIR.equals(type)) {
            return getInt("bbox.setting.quick.matchThreshold.nir.threshold", DEFAULT_NIR_THRESHOLD);
        }
        return getInt("bbox.setting.quick.matchThreshold.one.threshold", ONE_VISIBLELIGHT_THRESHOLD);
    }

    /**
     * Used for scene "1" and for any scene code other than 0, 1 or 2.
     */
    private int getSafetyThreshold(ParamType type) {
        if (ParamType.LIVE_VISIBLE.equals(type)) {
            return getInt("bbox.setting.safety.matchThreshold.liveThreshold", LIVE_VISIBLELIGHT_THRESHOLD);
        } else if (ParamType.LIVE_NIR.equals(type)) {
            return getInt("bbox.setting.safety.matchThreshold.liveNirthreshold", LIVE_NIR_THRESHOLD);
        } else if (ParamType.N_VISIBLE.equals(type)) {
            return getInt("bbox.setting.safety.matchThreshold.visibleLight.threshold", DEFAULT_LIGHT_THRESHOLD);
        } else if (ParamType.N_NIR.equals(type)) {
            return getInt("bbox.setting.safety.matchThreshold.nir.threshold", DEFAULT_NIR_THRESHOLD);
        }
        return getInt("bbox.setting.safety.matchThreshold.one.threshold", ONE_VISIBLELIGHT_THRESHOLD);
    }

    /**
     * Liveness and ONE_VISIBLE read fixed keys, while N_VISIBLE and N_NIR read a key looked up per
     * id, with 100 as the fallback.
     */
    private int getCustomThreshold(ParamType type, String id) {
        try {
            if (ParamType.LIVE_VISIBLE.equals(type)) {
                return getInt("bbox.setting.matchThreshold.liveThreshold", LIVE_VISIBLELIGHT_THRESHOLD);
            } else if (ParamType.LIVE_NIR.equals(type)) {
                return getInt("bbox.setting.matchThreshold.liveNirthreshold", LIVE_NIR_THRESHOLD);
            } else if (ParamType.N_VISIBLE.equals(type)) {
                if (TextUtils.isEmpty(id)) {
                    Log.e(TAG,"custom threshold id is null!");
                    return DEFAULT_RESULT;
                }
                // The id is mapped to its own setting key, so each id can carry its own threshold.
                return getInt(getVisibleLightKeyById(id), DEFAULT_RESULT);
            } else if (ParamType.N_NIR.equals(type)) {
                if (TextUtils.isEmpty(id)) {
                    Log.e(TAG, "custom threshold id is null!");
                    return DEFAULT_RESULT;
                }
                return getInt(getNirKeyById(id), DEFAULT_RESULT);
            }
            return getInt("bbox.setting.matchThreshold.one.threshold", ONE_VISIBLELIGHT_THRESHOLD);
        } catch (RemoteException e) {
            Log.e(TAG,"not connected remote service!!");
            e.printStackTrace();
        }
        // Reached only when a key lookup throws RemoteException.
        return DEFAULT_RESULT;
    }

    //===================================config===========================
    public boolean importNetConfig(String json) {
        try {
            checkServiceConnected();
            return mService.importNetConfig(json);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String exportNetConfig() {
        try {
            checkServiceConnected();
            // Returns null when disconnected or on a remote failure.
            return mService.exportNetConfig();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
