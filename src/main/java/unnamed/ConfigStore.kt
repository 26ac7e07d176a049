/*
 * Keeps the last config as text in sing-box/last_config.json under the app's files folder.
 */
@file:JvmName("ConfigStore")

package unnamed

import android.content.Context
import java.io.File

private fun lastConfigFile(context: Context) =
    File(File(context.applicationContext.filesDir, "sing-box"), "last_config.json")

/**
 * The config the last start or reload saved, or null.
 */
fun loadLastConfig(context: Context): String? =
    lastConfigFile(context).takeIf { it.isFile }?.readText()

fun saveLastConfig(context: Context, config: String) {
    val file = lastConfigFile(context)
    // Creates the sing-box folder first, since writing into a missing folder fails; an existing
    // file is overwritten.
    file.parentFile?.mkdirs()
    file.writeText(config)
}
