package app.mock.events

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The mocks folder format, paths relative to the folder with '/':
 * - `rules/<rule id>/mock.json` holds a rule; its id is the folder's path under `rules/`, its name
 *   the path's last segment. Other files in that folder (not under a deeper rule folder) are its
 *   extra files.
 * - `groups/<group id>.json` holds a group; id and name are its path under `groups/` without `.json`.
 * - Any other file is left alone.
 */
object MockFolderReader {

    private const val RULES = "rules/"
    private const val MOCK_FILE = "/mock.json"
    private const val GROUPS = "groups/"
    private const val GROUP_SUFFIX = ".json"

    private val json = Json { prettyPrint = true; encodeDefaults = true }

    data class MockFolderParseResult(
        val order: List<NetworkMock>,
        val mocks: List<NetworkMock>,
        val groups: List<MockGroup>,
        val mockFiles: Map<String, Set<String>>,
        val extraFiles: Map<String, Set<String>>,
        val keptMockIds: Set<String>,
        val keptGroupIds: Set<String>,
        val problems: List<String>,
    )

    /** Folder contents: path → text, and each source id → its id in the folder. */
    data class Serialized(
        val files: Map<String, String>,
        val ruleIds: Map<String, String>,
        val groupIds: Map<String, String>,
    )

    fun groupFile(id: String): String = "$GROUPS$id$GROUP_SUFFIX"

    private fun ruleFile(id: String): String = "$RULES$id$MOCK_FILE"

    /** Parses the folder's files; an entry that doesn't decode is a problem, and its id is kept. */
    fun parse(files: Map<String, String>): MockFolderParseResult {
        val paths = files.keys.sorted()
        val problems = ArrayList<String>()
        val ruleIds = paths.filter { it.startsWith(RULES) && it.endsWith(MOCK_FILE) }
            .map { it.removePrefix(RULES).removeSuffix(MOCK_FILE) }
        // Each file under rules/ belongs to the deepest rule folder that holds it.
        val mockFiles = paths.filter { it.startsWith(RULES) }
            .mapNotNull { path -> ruleIds.filter { path.startsWith("$RULES$it/") }.maxByOrNull { it.length }?.to(path) }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }
        val keptMockIds = HashSet<String>()
        val mocks = ruleIds.mapNotNull { id ->
            val path = ruleFile(id)
            decode(path, files.getValue(path), id, id.substringAfterLast('/'), NetworkMock.serializer(), problems)
                ?: run { keptMockIds += id; null }
        }
        val keptGroupIds = HashSet<String>()
        val groups = paths.filter { it.startsWith(GROUPS) && it.endsWith(GROUP_SUFFIX) }.mapNotNull { path ->
            val id = path.removePrefix(GROUPS).removeSuffix(GROUP_SUFFIX)
            decode(path, files.getValue(path), id, id, MockGroup.serializer(), problems)
                ?: run { keptGroupIds += id; null }
        }
        return MockFolderParseResult(
            order = mocks,
            mocks = mocks,
            groups = groups,
            mockFiles = mockFiles,
            extraFiles = mockFiles.mapValues { (id, files) -> files - ruleFile(id) },
            keptMockIds = keptMockIds,
            keptGroupIds = keptGroupIds,
            problems = problems,
        )
    }

    /** Decodes [text] with the id and name that its path gives; null, with a problem noted, when it can't. */
    private fun <T> decode(
        path: String,
        text: String,
        id: String,
        name: String,
        serializer: KSerializer<T>,
        problems: MutableList<String>,
    ): T? = try {
        val fields = json.parseToJsonElement(text).jsonObject + mapOf("id" to JsonPrimitive(id), "name" to JsonPrimitive(name))
        json.decodeFromJsonElement(serializer, JsonObject(fields))
    } catch (e: IllegalArgumentException) {
        problems += "$path: ${e.message}"
        null
    }

    /**
     * Serializes [mocks] and [groups] into folder files. An entry whose id is in [ruleIds] or
     * [groupIds] keeps the id given there; any other takes one from its name. A group lists only
     * its members that are among [mocks].
     */
    fun serialize(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        ruleIds: Map<String, String>,
        groupIds: Map<String, String> = emptyMap(),
    ): Serialized {
        val mockFolderIds = folderIds(mocks.map { it.id to it.name }, ruleIds, "mock")
        val groupFolderIds = folderIds(groups.map { it.id to it.name }, groupIds, "group")
        val files = LinkedHashMap<String, String>()
        for (mock in mocks) {
            val id = mockFolderIds.getValue(mock.id)
            files[ruleFile(id)] = json.encodeToString(NetworkMock.serializer(), mock.copy(id = id))
        }
        for (group in groups) {
            val id = groupFolderIds.getValue(group.id)
            val members = group.mockIds.mapNotNull { mockFolderIds[it] }
            files[groupFile(id)] = json.encodeToString(MockGroup.serializer(), group.copy(id = id, mockIds = members))
        }
        return Serialized(files, mockFolderIds, groupFolderIds)
    }

    /** Known ids are kept; the others come from the names, made safe for a file name and unique. */
    private fun folderIds(entries: List<Pair<String, String>>, known: Map<String, String>, blank: String): Map<String, String> {
        val taken = entries.mapNotNullTo(HashSet()) { known[it.first] }
        return entries.associate { (id, name) ->
            id to (known[id] ?: run {
                val base = name.map { if (it in "/\\:*?\"<>|" || it.isISOControl()) '_' else it }
                    .joinToString("").ifBlank { blank }
                var candidate = base
                var n = 2
                while (!taken.add(candidate)) candidate = "$base ${n++}"
                candidate
            })
        }
    }
}
