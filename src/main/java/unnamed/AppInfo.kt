package unnamed

import android.content.Context

/**
 * The application's label and the icon resource for notifications and the tile.
 */
object AppInfo {
    fun label(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * The name as a drawable, then as a mipmap, then the app icon, then a system lock icon.
     */
    fun iconResource(context: Context, name: String?): Int {
        val named = if (name.isNullOrBlank()) null else arrayOf("drawable", "mipmap").firstNotNullOfOrNull {
            context.resources.getIdentifier(name, it, context.packageName).takeIf { id -> id != 0 }
        }
        return named ?: context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_lock
    }
}
