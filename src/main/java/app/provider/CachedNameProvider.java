package app.provider;

import android.content.Context;

import app.config.AppConfig;

/**
 * A simple implementation of {@link NameProvider} that reads the stored name from
 * {@link AppConfig#loadName(Context)} once and caches it for subsequent calls.
 */
public class CachedNameProvider implements NameProvider {
    public final Context context;
    public boolean loaded = false;
    public String cachedName;

    public CachedNameProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        // Tests the flag rather than null, so a null name is cached too and loadName runs only
        // once.
        if (!loaded) {
            cachedName = AppConfig.loadName(context);
            loaded = true;
        }
        return cachedName;
    }

}
