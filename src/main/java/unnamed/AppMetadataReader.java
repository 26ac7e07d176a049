/*
 * Reads the app's manifest meta-data bundle through PackageManager and builds an AppConfig from
 * two string settings and the native library directory. Each setting is looked up under a primary
 * key and, if that key is absent, under a fallback key. A missing bundle gives null settings
 * instead of an error.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

public abstract class AppMetadataReader {

    public static AppConfig readMetadata(Context context) {
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // An unknown package name is logged and gives a null result, so callers must handle a
            // null config.
            Logger.error(nameNotFoundException);
            return null;
        }
        String primary = read(
                ai.metaData,
                MetadataKeys.PRIMARY.key,
                MetadataKeys.PRIMARY_FALLBACK.key);
        // These values are read but not used.
        read(ai.metaData, MetadataKeys.TERTIARY.key);
        read(ai.metaData, MetadataKeys.QUATERNARY.key);
        String secondary = read(
                ai.metaData,
                MetadataKeys.SECONDARY.key,
                MetadataKeys.SECONDARY_FALLBACK.key);
        return new AppConfig(
                primary,
                secondary,
                ai.nativeLibraryDir);
    }

    private static String read(BaseBundle metaData, String key1) {
        // The manifest may declare no meta-data at all, in which case the bundle is null and every
        // setting reads as null.
        if (metaData == null) {
            return null;
        }
        // Passing a null default makes an absent key read as null.
        return metaData.getString(key1, null);
    }

    private static String read(BaseBundle metaData, String key1, String key2) {
        if (metaData == null) {
            return null;
        }

        // The fallback key is consulted only when key1 gives null, so a value under key1 always
        // wins over one under key2.
        String v = metaData.getString(key1, null);
        if (v == null) {
            v = metaData.getString(key2);
        }
        return v;
    }
}
