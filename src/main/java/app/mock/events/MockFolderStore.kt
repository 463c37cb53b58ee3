package app.mock.events

import java.io.File
import java.io.IOException
import java.nio.file.Files

/** Reads and writes the mocks folder's files, by paths relative to the folder with '/'. */
object MockFolderStore {

    /** Null when the folder isn't there; else a hash that any edit, new file or deletion changes. */
    fun hash(folder: File): Int? {
        if (!folder.isDirectory) return null
        return files(folder).map { (path, file) -> path to runCatching { file.readBytes().contentHashCode() }.getOrNull() }
            .hashCode()
    }

    /** Every file's text by its path; a file that can't be read goes to [onError] and is left out. */
    fun read(folder: File, onError: (String, Exception) -> Unit = { _, _ -> }): Map<String, String> =
        files(folder).mapNotNull { (path, file) ->
            try {
                path to file.readText()
            } catch (e: IOException) {
                onError(path, e)
                null
            }
        }.toMap()

    /** Writes [files] and deletes [delete] with the folders that this leaves empty; an IOException is thrown as it is. */
    fun write(folder: File, files: Map<String, String>, delete: Set<String>) {
        for ((path, text) in files) {
            val file = File(folder, path)
            file.parentFile.mkdirs()
            file.writeText(text)
        }
        for (path in delete) {
            val file = File(folder, path)
            Files.deleteIfExists(file.toPath())
            var dir = file.parentFile
            while (dir != folder && dir.list()?.isEmpty() == true) {
                Files.delete(dir.toPath())
                dir = dir.parentFile
            }
        }
    }

    private fun files(folder: File): List<Pair<String, File>> =
        folder.walkTopDown().filter { it.isFile }.map { it.relativeTo(folder).invariantSeparatorsPath to it }
            .sortedBy { it.first }.toList()
}
