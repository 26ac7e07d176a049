package unnamed

import android.content.Context
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File

/**
 * One-time libbox setup in the working folder "sing-box" under filesDir, with the stored debug and
 * logMaxLines; the memory limit follows the stored disableMemoryLimit on every call.
 */
object CoreSetup {
    @Volatile
    var ready = false

    fun ensure(context: Context) {
        val prefs = ServiceSettings(context).prefs
        synchronized(this) {
            if (!ready) {
                val files = context.applicationContext.filesDir
                Libbox.setup(SetupOptions().apply {
                    basePath = files.path
                    workingPath = File(files, "sing-box").path
                    tempPath = context.applicationContext.cacheDir.path
                    debug = prefs.getBoolean("debug", false)
                    logMaxLines = prefs.getInt("logMaxLines", 0)
                })
                ready = true
            }
        }
        Libbox.setMemoryLimit(!prefs.getBoolean("disableMemoryLimit", false))
    }
}
