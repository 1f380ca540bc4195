package app.pm;

import android.content.Context;
import android.content.pm.PackageManager;

/** Gives the package manager of the application. */
public final class PackageManagerHolder {

    private PackageManagerHolder() {
    }

    public static PackageManager getInstance(Context context) {
        return context.getPackageManager();
    }
}
