/*
 * Tests MockPlanner's merge, id planning and write preparation, along with MockFolderReader.parse,
 * all on in-memory path-to-text maps, so nothing touches the disk. The fixture serializes rule "a"
 * and records its files and hash as tracked, which lets merge tell an untouched folder from an
 * edited one.
 */
package app.mock.events

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MockPlannerTest {
    private val mock = NetworkMock("a", "a")
    private val files = MockFolderReader.serialize(listOf(mock), emptyList(), mapOf("a" to "a")).files
    /**
     * Records "a" as last written with exactly these paths and this hash, so a folder equal to
     * files counts as unchanged.
     */
    private val tracked = TrackedIds(rules = mapOf("a" to TrackedRule(files.keys, MockPlanner.mockHash(mock))))

    /**
     * Merges one live rule with no groups against the parsed folder and returns only the merged
     * rules.
     */
    private fun merge(live: NetworkMock, folder: Map<String, String>) =
        MockPlanner.merge(listOf(live), emptyList(), tracked, MockFolderReader.parse(folder), emptySet()).mocks

    @Test
    fun mergeRules() {
        // Changes every field except the id, so the assertions can show which side each field
        // comes from.
        val renamed = mock.copy(name = "b", isEnabled = false, createdAt = 7)
        // Unchanged file, changed live entry: the live entry wins.
        assertEquals(listOf(renamed), merge(renamed, files))
        // An edited file wins, but keeps the live enabled flag and creation time.
        assertEquals(listOf(NetworkMock("a", "a", false, 7)), merge(renamed, mapOf("rules/a/mock.json" to """{"createdAt": 42}""")))
        // A tracked entry gone from the folder is dropped, unless the parse keeps it.
        assertEquals(emptyList(), merge(mock, emptyMap()))
        // "{" fails to decode, so parse returns no rule and puts "a" in keptMockIds; the live rule
        // stays as it is.
        assertEquals(listOf(mock), merge(mock, mapOf("rules/a/mock.json" to "{")))
    }

    @Test
    fun planTakesIdsFromNames() {
        // "1" and "2" share a name, "a/b?" holds characters that can't be in a file name, and
        // "old" is only tracked.
        val mocks = listOf(NetworkMock("1", "Get"), NetworkMock("2", "Get"), NetworkMock("3", "a/b?"), NetworkMock("old", "x"))
        val groups = listOf(MockGroup("g", " ", listOf("1", "2", "3")))
        // Group "g" is the one tracked group; the lambda supplies "fresh" whenever the planner
        // asks for a new id.
        val plan = MockPlanner.plan(mocks, groups, setOf("g"), TrackedIds(rules = mapOf("old" to TrackedRule())), emptySet()) { "fresh" }
        // The second "Get" gets the suffix " 2", '/' and '?' each become '_', and the tracked rule
        // "old" takes the lambda's id.
        assertEquals(mapOf("1" to "Get", "2" to "Get 2", "3" to "a_b_", "old" to "fresh"), plan.ruleIds)
        // The group's name is blank, so its id falls back to "group".
        assertEquals(mapOf("g" to "group"), plan.groupIds)
    }

    @Test
    fun prepareWriteRewritesOnlyWhatChanged() {
        val group = MockGroup("g", "g", listOf("a", "b"))
        fun write(mocks: List<NetworkMock>, tracked: TrackedIds): MockPlanner.Write {
            val plan = MockPlanner.plan(mocks, listOf(group), setOf("g"), tracked, emptySet()) { "fresh" }
            // Renames the rules and the group to the planned ids before preparing the write, as
            // the app does.
            return MockPlanner.prepareWrite(plan.renameMocks(mocks), plan.renameGroups(listOf(group)), plan, tracked)
        }
        // Nothing is tracked yet, so every rule and the group are written.
        val first = write(listOf(mock, NetworkMock("b", "b")), TrackedIds())
        assertEquals(setOf("rules/a/mock.json", "rules/b/mock.json", "groups/g.json"), first.files.keys)
        // Renaming "b" to "c" moves its file; "a" is unchanged, so its file is left out of the
        // write.
        val second = write(listOf(mock, NetworkMock("b", "c")), first.tracked)
        // The group file is rewritten because its member list now reads "c" in place of "b".
        assertEquals(setOf("rules/c/mock.json", "groups/g.json"), second.files.keys)
        // The old path of the renamed rule is deleted.
        assertEquals(setOf("rules/b/mock.json"), second.delete)
    }

    @Test
    fun parseFindsExtraFilesKeptIdsAndProblems() {
        val parsed = MockFolderReader.parse(
            mapOf(
                "rules/api/mock.json" to "{}",
                "rules/api/body.txt" to "x",
                "rules/api/users/mock.json" to """{"isEnabled": false}""",
                "rules/api/users/data/b.json" to "y",
                "groups/team/bad.json" to "[",
                "notes.txt" to "z",
            )
        )
        // "api/users" is named after its last segment, and isEnabled comes from the file.
        assertEquals(listOf(NetworkMock("api", "api"), NetworkMock("api/users", "users", false)), parsed.mocks)
        // body.txt belongs to "api"; b.json sits under both rule folders and goes to the deeper
        // one, "api/users". notes.txt is outside rules/, so it is ignored.
        assertEquals(mapOf("api" to setOf("rules/api/body.txt"), "api/users" to setOf("rules/api/users/data/b.json")), parsed.extraFiles)
        // The group id keeps the nested path "team/bad" because "[" doesn't decode, so the group
        // is kept instead of parsed.
        assertEquals(setOf("team/bad"), parsed.keptGroupIds)
        assertTrue(parsed.problems.single().startsWith("groups/team/bad.json: "))
    }
}
