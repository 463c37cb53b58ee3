package ge.devtool.app.storage

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** One value kept as a JSON file [fileName] in [configDir]. */
class ConfigStore<T>(
    fileName: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    private val configDir: File,
) {
    private val file = File(configDir, fileName)
    private val flow = MutableStateFlow(default)
    val state: StateFlow<T> = flow.asStateFlow()
    val value: T get() = flow.value

    /** Reads the file; a missing file gives the default, and so does one that doesn't decode. */
    fun load(): T {
        flow.value = if (!file.isFile) default else try {
            Json.decodeFromString(serializer, file.readText())
        } catch (e: IllegalArgumentException) {
            AppLogger.w("ConfigStore", "${file.name} can't be read, using the default: ${e.message}")
            default
        }
        return flow.value
    }

    fun save(value: T) {
        flow.value = value
        write()
    }

    /** Applies [transform] as [MutableStateFlow.update] does, so it may run more than once. */
    fun update(transform: (T) -> T) {
        flow.update(transform)
        write()
    }

    /** Writes the latest value, so concurrent writers leave the file as the state is. */
    @Synchronized
    private fun write() {
        configDir.mkdirs()
        file.writeText(Json.encodeToString(serializer, flow.value))
    }
}
