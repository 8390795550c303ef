/* Stand-in for the Google Cast framework (a device), which is not served here: needs the OptionsProvider the manifest
   meta-data names (its options are not kept); one instance per application context (a fresh one per Robolectric test). */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CastContext {
    private static final String KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext _instance;

    private final Context _context;
    private final SessionManager _sessionManager = new SessionManager();

    private CastContext(Context context) {
        _context = context;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (_instance == null || _instance._context != app) {
            _loadOptionsProvider(app).getCastOptions(app);
            _instance = new CastContext(app);
        }
        return _instance;
    }

    public SessionManager getSessionManager() {
        return _sessionManager;
    }

    private static OptionsProvider _loadOptionsProvider(Context context) {
        String name = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            name = metaData != null ? metaData.getString(KEY) : null;
            if (name == null) {
                throw new IllegalStateException("No " + KEY + " meta-data in the manifest");
            }
            return (OptionsProvider) Class.forName(name).newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the cast OptionsProvider " + name, e);
        }
    }
}
