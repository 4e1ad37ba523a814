// Stand-in for the terminal's settings service ("settings_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.RemoteException;

import com.pelnelio.settingsmanager.IBboxPropertyService;
import com.pelnelio.settingsmanager.IPropertyChangedCallback;
import com.pelnelio.settingsmanager.IPropertyConfigCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the terminal's settings service ("settings_manager"), which is not part of this SDK.
 * A key/value store that tells its registered callbacks of every set, remove and reset; local
 * config export writes the store to a properties file that local import reads back, net config is
 * the store as a JSON object. Parameter databases are maps with a "name" entry, kept by name; the
 * network platform's list of them is what a test gives setNetParamDBs.
 */
public class SettingsService extends IBboxPropertyService.Stub {
    private static SettingsService sInstance;

    private final Map<String, String> mValues = new TreeMap<>();
    private final List<IPropertyChangedCallback> mCallbacks = new ArrayList<>();
    private final Map<String, HashMap<String, String>> mParamDBs = new LinkedHashMap<>();
    private final List<HashMap<String, String>> mNetParamDBs = new ArrayList<>();

    public static synchronized SettingsService get() {
        if (sInstance == null) {
            sInstance = new SettingsService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService("settings_manager", IBboxPropertyService.class, get());
    }

    /** Empties the store and the parameter databases, telling the callbacks of a reset. */
    public void reset() throws RemoteException {
        synchronized (this) {
            mParamDBs.clear();
            mNetParamDBs.clear();
        }
        resetAllConfigs();
    }

    /** The parameter databases that the network platform holds, as getParamDataBaseList answers. */
    public synchronized void setNetParamDBs(List<HashMap<String, String>> dbs) {
        mNetParamDBs.clear();
        mNetParamDBs.addAll(dbs);
    }

    private synchronized List<IPropertyChangedCallback> callbacks() {
        return new ArrayList<>(mCallbacks);
    }

    @Override
    public synchronized void registerCallback(IPropertyChangedCallback cb) {
        if (!mCallbacks.contains(cb)) {
            mCallbacks.add(cb);
        }
    }

    @Override
    public void set(String key, String value) throws RemoteException {
        String old;
        synchronized (this) {
            old = mValues.put(key, value);
        }
        for (IPropertyChangedCallback cb : callbacks()) {
            cb.onPropertyChanged(key, value, old);
        }
    }

    @Override
    public synchronized String get(String key) {
        return mValues.get(key);
    }

    @Override
    public synchronized boolean isExisted(String key) {
        return mValues.containsKey(key);
    }

    @Override
    public void remove(String key) throws RemoteException {
        String old;
        synchronized (this) {
            if (!mValues.containsKey(key)) {
                return;
            }
            old = mValues.remove(key);
        }
        for (IPropertyChangedCallback cb : callbacks()) {
            cb.onPropertyChanged(key, null, old);
        }
    }

    @Override
    public void resetAllConfigs() throws RemoteException {
        synchronized (this) {
            mValues.clear();
        }
        for (IPropertyChangedCallback cb : callbacks()) {
            cb.onReset();
        }
    }

    @Override
    public void importLocalConfig(String path, IPropertyConfigCallback cb) throws RemoteException {
        Properties props = new Properties();
        try (Reader in = new FileReader(path)) {
            props.load(in);
        } catch (IOException e) {
            cb.onFailure();
            return;
        }
        for (String key : props.stringPropertyNames()) {
            set(key, props.getProperty(key));
        }
        cb.onSucceed();
    }

    /** Writes the store to a new properties file and answers its path (null if it cannot). */
    @Override
    public String exportLocalConfig() {
        Properties props = new Properties();
        synchronized (this) {
            props.putAll(mValues);
        }
        try {
            File file = File.createTempFile("settings", ".properties");
            try (Writer out = new FileWriter(file)) {
                props.store(out, null);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Takes a JSON object of keys and values; false if the text is not one. */
    @Override
    public boolean importNetConfig(String json) throws RemoteException {
        JSONObject config;
        try {
            config = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return false;
        }
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            set(key, config.optString(key));
        }
        return true;
    }

    @Override
    public synchronized String exportNetConfig() {
        return new JSONObject(mValues).toString();
    }

    /** Creates an empty database for each name not yet held; false if any was held already. */
    @Override
    public synchronized boolean createLocalParamDB(List<String> names) {
        boolean all = true;
        for (String name : names) {
            if (mParamDBs.containsKey(name)) {
                all = false;
                continue;
            }
            HashMap<String, String> db = new HashMap<>();
            db.put("name", name);
            mParamDBs.put(name, db);
        }
        return all;
    }

    @Override
    public synchronized boolean isParamDBExisted(String name) {
        return mParamDBs.containsKey(name);
    }

    @Override
    public synchronized boolean removeLocalParamDB(String name) {
        return mParamDBs.remove(name) != null;
    }

    @Override
    public synchronized boolean removeLocalAllParamDB() {
        boolean any = !mParamDBs.isEmpty();
        mParamDBs.clear();
        return any;
    }

    /** Keeps each map by its "name" entry, replacing a database of that name; false if one has none. */
    @Override
    public synchronized boolean importLocalParamDB(List list) {
        for (Object o : list) {
            if (!(o instanceof Map) || ((Map<?, ?>) o).get("name") == null) {
                return false;
            }
        }
        for (Object o : list) {
            HashMap<String, String> db = new HashMap<>((Map<String, String>) o);
            mParamDBs.put(db.get("name"), db);
        }
        return true;
    }

    @Override
    public synchronized List getParamDataBaseList() {
        return new ArrayList<>(mNetParamDBs);
    }

    @Override
    public synchronized List exportLocalParamDB() {
        List<HashMap<String, String>> list = new ArrayList<>();
        for (HashMap<String, String> db : mParamDBs.values()) {
            list.add(new HashMap<>(db));
        }
        return list;
    }
}
