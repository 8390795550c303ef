/*
 * Dagger module that hands out the application context and, once per component, the default shared
 * preferences opened from that context.
 */
package com.telmezo.custom.dagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class ContextModule {

    private final Context _context;

    public ContextModule(Context context) {
        // Keeping the application context means an activity or service passed in is not held for
        // the module's lifetime.
        _context = context.getApplicationContext();
    }

    @Provides
    Context provideContext() {
        return _context;
    }

    @Provides
    @Singleton
    SharedPreferences provideSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(_context);
    }
}
