package unnamed

/**
 * An error the plugin reports to Dart with its code.
 */
class PlatformError(val code: String, message: String) : Exception(message) {
    companion object {
        fun notRunning() = PlatformError("NOT_RUNNING", "sing-box service is not running")
    }
}

/**
 * The exception's message, or its class name when it has none.
 */
fun errorMessage(e: Throwable): String =
    e.message?.takeUnless { it.isBlank() } ?: e.javaClass.simpleName
