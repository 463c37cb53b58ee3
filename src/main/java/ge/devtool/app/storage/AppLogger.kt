package ge.devtool.app.storage

/** Writes a line per message to stderr. */
object AppLogger {
    fun w(tag: String, message: String) = System.err.println("W/$tag: $message")

    fun e(tag: String, message: String, throwable: Throwable) =
        System.err.println("E/$tag: $message: $throwable")
}
