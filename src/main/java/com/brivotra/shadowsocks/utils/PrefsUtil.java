/*
 * Reads and writes app settings in one private SharedPreferences file named by PREFS_NAME.
 * putValue and getValue pick the typed editor setter or getter from the runtime type of the value
 * or of the default, and the named getters and setters wrap them with fixed keys and defaults.
 * putObject and getObject keep a serialized object as a Base64 string of its Java serialization.
 * putValue, remove and clear go through EditorCommitter and so write synchronously, while
 * putObject writes with apply.
 */
package com.brivotra.shadowsocks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PrefsUtil {

    public static final String PREFS_NAME = "share_data";
    public static final String IS_REVIEW_KEY = "is_review";
    public static final String LINE_MODE_KEY = "key_line_mode";
    public static final String GTS_PROXYS_KEY = "gtsproxys";
    public static final String PROXY_APPS_KEY = "appproxys";



    public static void setGtsProxys(Context context, Boolean isProxy) {
        putValue(context,GTS_PROXYS_KEY,isProxy);
    }

    /**
     * Uses the application context from BaseApp, for callers that hold no Context; getGlobal reads
     * the same way.
     */
    public static void putGlobal(String key, Object obj){
        putValue(BaseApp.getAppContext(),key,obj);
    }

    /**
     * Reports true until setReview stores a value.
     */
    public static boolean isReview(Context context) {
        return (boolean) getValue(context,IS_REVIEW_KEY,true);
    }

    /**
     * The stored value is ProxyAppInfo as JSON. With nothing stored Gson is given the empty string
     * and returns null, so a default is built from the R.array.apps resource; that default is not
     * written back.
     */
    public static ProxyAppInfo getProxyApps(Context context) {
        String value = (String)getValue(context,PROXY_APPS_KEY,"");
        ProxyAppInfo appInfo = ApiConfig.gson.fromJson(value,ProxyAppInfo.class);
        if(appInfo == null){
            List<String> proxiedApps = new ArrayList<>();
            String[] defaultApps = context.getResources().getStringArray(R.array.apps);
            if(defaultApps.length > 0){
                Collections.addAll(proxiedApps, defaultApps);
            }
            appInfo = new ProxyAppInfo(proxiedApps);
        }
        return appInfo;
    }

    public static Boolean getGtsProxys(Context context) {
        return (Boolean) getValue(context,GTS_PROXYS_KEY,false);
    }

    public static String getRoute(Context context) {
        // The key "route" is a literal here and in setRoute, so both must change together.
        return (String) getValue(context,"route", Constants.Route.BYPASS_CHN);
    }

    public static void setReview(Context context, boolean isReview) {
        putValue(context,IS_REVIEW_KEY,isReview);
    }
    /**
     * A null value is stored as the empty string. Types other than the five handled are stored as
     * their toString(), so they read back only through a String default.
     */
    public static void putValue(Context context, String key, Object object) {
        if (object == null) {
            object = "";
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        // Written with commit, so the value is on disk when this returns.
        EditorCommitter.commit(editor);
    }

    public static void setRoute(Context context,String route){
        putValue(context,"route",route);
    }

    public static Object getGlobal(String key, Object defaultObject){
        return getValue(BaseApp.getAppContext(),key,defaultObject);
    }

    /**
     * Serializes the object into a Base64 string under key; a null object removes the key instead.
     * An IOException, which includes an object that cannot be serialized, is logged and nothing is
     * written.
     */
    public static void putObject(Context context, String key, Object object){
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(object != null){
            ObjectOutputStream oos = null;
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                oos.writeObject(object);
                String productBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(key, productBase64);
                // apply returns at once and writes in the background, unlike putValue.
                editor.apply();
            } catch (IOException e) {
                LogUtils.e("DBUtil",e.toString());
            }finally {
                try {
                    if(oos != null){
                        oos.close();
                    }
                    if(baos != null){
                        baos.close();
                    }

                } catch (IOException e) {
                    LogUtils.e("FileUtil",e.toString());
                }
            }
        }else{
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.apply();
        }

    }

    /**
     * The default's type picks the getter. A default of any other type, or null, returns null
     * without reading. Reading a key stored with a different type makes SharedPreferences throw
     * ClassCastException.
     */
    public static Object getValue(Context context, String key, Object defaultObject) {
        if(context == null){
            LogUtils.e("jimmy context null");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (defaultObject instanceof String) {
            return preferences.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return preferences.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return preferences.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }


    public static void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        EditorCommitter.commit(editor);
    }

    public static void clear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        EditorCommitter.commit(editor);
    }

    public static Map<String, ?> getAll(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    /**
     * Returns null for a missing or empty key, and also when decoding or deserializing fails (the
     * failure is only logged), so callers cannot tell these cases apart.
     */
    public static Object getObject(Context context, String key){
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Object object = null;
        String productBase64 = sp.getString(key, "");
        if(!TextUtils.isEmpty(productBase64)){
            ObjectInputStream ois = null;
            ByteArrayInputStream bais = null;
            try {
                // Decoded with the same Base64.DEFAULT flag that putObject encoded with.
                byte[] base64 = Base64.decode(productBase64.getBytes(),Base64.DEFAULT);
                bais = new ByteArrayInputStream(base64);
                ois = new ObjectInputStream(bais);
                object = ois.readObject();
            } catch (Exception e){
                LogUtils.e("DBUtil",e.toString());
            }finally {
                try {
                    if(ois != null){
                        ois.close();
                    }
                    if(bais != null){
                        bais.close();
                    }
                } catch (IOException e) {
                    LogUtils.e("FileUtil",e.toString());
                }
            }

        }

        return object;
    }


    public static boolean contains(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    /**
     * commit blocks the calling thread until the write finishes; its boolean result is dropped, so
     * a failed write goes unnoticed.
     */
    private static class EditorCommitter {

        public static void commit(SharedPreferences.Editor editor) {
            editor.commit();
        }
    }
}
