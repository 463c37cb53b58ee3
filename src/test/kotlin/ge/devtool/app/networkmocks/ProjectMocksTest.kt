/*
 * Runs NetworkMocks end to end on two temporary folders, one for config files and one for the
 * mocks folder. The tests check that changes to rules, groups and hosts reach the live
 * MockRepository, survive a reopen and stay in step with the folder. The folder sync runs in the
 * background, so folder checks poll with waitUntil or wait with a sleep. Every opened instance is
 * recorded so that cleanUp can close it before the folders are deleted.
 */
package ge.devtool.app.networkmocks

import app.mock.events.MockFolderStore
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.networkstore.NetworkStores
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.test.fail

class ProjectMocksTest {
    private val config = createTempDirectory("config").toFile()
    private val folder = createTempDirectory("mocks").toFile()
    private val stores = NetworkStores()
    /**
     * Every NetworkMocks this test opens, so reopen and cleanUp can close them all.
     */
    private val opened = mutableListOf<NetworkMocks>()

    private fun open(trackingDir: File? = folder, stores: NetworkStores = this.stores): ProjectMocks =
        NetworkMocks(config, trackingDir, stores).also { opened += it }.open()

    /** Closes what is open and opens the project anew on fresh stores. */
    private fun reopen(): ProjectMocks {
        // Closes every instance opened so far, so the new one on fresh stores only sees what was
        // persisted to config.
        opened.forEach { it.close() }
        return open(stores = NetworkStores())
    }

    /**
     * Polls every 50 ms and fails with "Timed out" after about 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out")
            Thread.sleep(50)
        }
    }

    /**
     * The mocks folder's current files by relative path.
     */
    private fun files() = MockFolderStore.read(folder)

    /** Tracks group "Account" of rules "Users" and "Login"; rule "r3" ("Other") stays out. */
    private fun trackAccount(): ProjectMocks = open().apply {
        addRules(listOf(NetworkMock("r1", "Users"), NetworkMock("r2", "Login"), NetworkMock("r3", "Other")))
        putGroup(MockGroup("g1", "Account", listOf("r1", "r2")))
        setTracked("g1", true)
        // Tracking renames the group to its folder id, so the wait is for its name, "Account", not
        // "g1".
        waitUntil { trackedGroups.value == setOf("Account") }
    }

    @AfterTest
    fun cleanUp() {
        opened.forEach { it.close() }
        config.deleteRecursively()
        folder.deleteRecursively()
    }

    @Test
    fun openReleaseAndClose() {
        val networkMocks = NetworkMocks(config, folder, stores).also { opened += it }
        val mocks = networkMocks.open()
        // A second open without a release returns the same instance.
        assertSame(mocks, networkMocks.open())
        mocks.addRules(listOf(NetworkMock("a", "a")))
        // release empties the live store but keeps the saved state, which the next open loads
        // back.
        networkMocks.release()
        assertEquals(emptyList(), stores.mockStore().rules.value)
        val again = networkMocks.open()
        assertNotSame(mocks, again)
        assertEquals(listOf(NetworkMock("a", "a")), stores.mockStore().rules.value)
        networkMocks.close()
        // After close, open throws.
        assertFailsWith<IllegalStateException> { networkMocks.open() }
    }

    @Test
    fun rulesArePersistedAndReachTheLiveStore() {
        val mocks = open()
        val live = stores.mockStore().rules
        mocks.addRules(listOf(NetworkMock("a", "a"), NetworkMock("b", "b"), NetworkMock("c", "c")))
        assertEquals(listOf("a", "b", "c"), live.value.map { it.id })

        // updateRules returns the updated rules, and updateRule returns the new value.
        val disabled = mocks.updateRules(setOf("a", "b")) { it.copy(isEnabled = false) }
        assertEquals(listOf(NetworkMock("a", "a", false), NetworkMock("b", "b", false)), disabled)
        assertEquals(NetworkMock("c", "C"), mocks.updateRule("c") { it.copy(name = "C") })
        mocks.removeRules(setOf("b"))
        val expected = listOf(NetworkMock("a", "a", false), NetworkMock("c", "C"))
        assertEquals(expected, live.value)

        // replaceRules changes the order, which shows in both the live store and the project's own
        // list.
        mocks.replaceRules { it.reversed() }
        assertEquals(expected.reversed(), live.value)
        assertEquals(expected.reversed(), mocks.rules.value)

        // Stands in for the request side's per-rule counts; restartRule drops only the count for
        // "a".
        stores.picked.uses.value = mapOf("a" to 3, "c" to 1)
        mocks.restartRule("a")
        assertEquals(mapOf("c" to 1), stores.picked.uses.value)
        stores.picked.uses.value = emptyMap()
        assertEquals(expected.reversed(), reopen().rules.value)
    }

    @Test
    fun groupsArePersistedAndReachTheLiveStore() {
        val mocks = open()
        val live = stores.mockStore().groups
        mocks.putGroup(MockGroup("g", "G"))
        mocks.putGroup(MockGroup("h", "H"))
        // Putting an existing id replaces that group in place, so "g" stays ahead of "h".
        mocks.putGroup(MockGroup("g", "G2"))
        assertEquals(listOf(MockGroup("g", "G2"), MockGroup("h", "H")), live.value)

        // A null id set applies the change to every group, but only the group that changed is
        // returned.
        val changed = mocks.updateGroups(null) { if (it.id == "h") it.copy(isEnabled = false) else it }
        assertEquals(listOf(MockGroup("h", "H", isEnabled = false)), changed)
        assertEquals(MockGroup("g", "G3"), mocks.updateGroup("g") { it.copy(name = "G3") })
        mocks.removeGroup("h")
        assertEquals(listOf(MockGroup("g", "G3")), live.value)
        assertEquals(listOf(MockGroup("g", "G3")), reopen().groups.value)
    }

    @Test
    fun excludedHostsArePersistedAndReachTheLiveStore() {
        open().setExcludedHosts { it + "example.test" }
        assertEquals(setOf("example.test"), stores.mockStore().excludedHosts.value)
        // Fresh stores show that the hosts come back from config, not from the old live store.
        val newStores = NetworkStores()
        opened.forEach { it.close() }
        assertEquals(setOf("example.test"), open(stores = newStores).excludedHosts.value)
        assertEquals(setOf("example.test"), newStores.mockStore().excludedHosts.value)
    }

    @Test
    fun trackingAGroupWritesItsFilesAndUntrackingRemovesThem() {
        val mocks = trackAccount()
        assertTrue(mocks.canTrack)
        assertEquals(setOf("rules/Users/mock.json", "rules/Login/mock.json", "groups/Account.json"), files().keys)
        // The tracked rules take ids from their names; "r3" is not in the group and keeps its id.
        assertEquals(listOf("Users", "Login", "r3"), mocks.rules.value.map { it.id })
        assertEquals(MockGroup("Account", "Account", listOf("Users", "Login")), mocks.groups.value.single())
        // The group file lists its members by their folder ids.
        assertTrue("\"Login\"" in files().getValue("groups/Account.json"))

        // Untracking uses the group's new id; the wait also checks that emptied rule folders are
        // deleted.
        mocks.setTracked("Account", false)
        waitUntil { folder.list()!!.isEmpty() }
        assertEquals(emptySet(), mocks.trackedGroups.value)
    }

    @Test
    fun appEditsReachTheFolder() {
        val mocks = trackAccount()
        mocks.updateRule("Users") { it.copy(name = "Members") }
        // The rule's file moves to the path of its new name, and the old one is deleted.
        waitUntil { "rules/Members/mock.json" in files() && "rules/Users/mock.json" !in files() }
        waitUntil { "\"Members\"" in files().getValue("groups/Account.json") }

        // A usage count for "r3", which is outside the group, is expected to bring its file into
        // the folder.
        stores.picked.uses.value = mapOf("r3" to 1)
        waitUntil { "rules/Other/mock.json" in files() }
    }

    @Test
    fun outsideEditsComeBack() {
        val mocks = trackAccount()
        // Lets the watcher's pass after the renames end, so that the poller takes the edits in.
        Thread.sleep(1000)
        // Three outside edits: one file changed, one rule folder deleted and one rule folder
        // added.
        File(folder, "rules/Users/mock.json").writeText("""{"createdAt": 42}""")
        File(folder, "rules/Login").deleteRecursively()
        File(folder, "rules/New").mkdirs()
        File(folder, "rules/New/mock.json").writeText("{}")
        // "Login" is dropped because its folder is gone, and "New" comes in from its file.
        waitUntil { mocks.rules.value.map { it.id }.toSet() == setOf("Users", "r3", "New") }
        // The file's content is taken, but the creation time stays the app's.
        assertEquals(NetworkMock("Users", "Users"), mocks.rules.value.first { it.id == "Users" })
    }

    @Test
    fun aFolderProblemKeepsTheRuleAndStopsWrites() {
        val mocks = trackAccount()
        File(folder, "rules/Users/mock.json").writeText("not json")
        waitUntil { mocks.folderProblems.value.isNotEmpty() }
        // The single problem names the file that failed to decode.
        assertTrue(mocks.folderProblems.value.single().startsWith("rules/Users/mock.json: "))
        // The rule that failed to decode is kept, not dropped.
        assertTrue(mocks.rules.value.any { it.id == "Users" })

        mocks.updateRule("Login") { it.copy(name = "Entry") }
        // Gives the background sync time to run, so the next assertions show that no write
        // happened.
        Thread.sleep(1000)
        assertEquals("not json", files()["rules/Users/mock.json"])
        assertEquals(setOf("rules/Users/mock.json", "rules/Login/mock.json", "groups/Account.json"), files().keys)
    }

    @Test
    fun aWriteErrorIsNamedUntilTheNextWrite() {
        File(folder, "rules").mkdirs()
        // A plain file where the rule folder must go makes writing rules/Users/mock.json fail.
        File(folder, "rules/Users").writeText("a file where the rule's folder must go")
        val mocks = open()
        mocks.addRules(listOf(NetworkMock("r1", "Users")))
        mocks.putGroup(MockGroup("g1", "Account", listOf("r1")))
        mocks.setTracked("g1", true)
        waitUntil { mocks.folderWriteError.value != null }
        assertTrue(mocks.folderWriteError.value!!.startsWith("rules/Users/mock.json"))

        // Removing the blocking file lets the next write succeed, which clears the error.
        File(folder, "rules/Users").delete()
        waitUntil { mocks.folderWriteError.value == null && "rules/Users/mock.json" in files() }
    }

    @Test
    fun withoutAFolderRulesAndGroupsStillWork() {
        // With no mocks folder, tracking is unavailable, and setTracked leaves the ids unchanged.
        val mocks = open(trackingDir = null)
        assertFalse(mocks.canTrack)
        mocks.addRules(listOf(NetworkMock("a", "a")))
        mocks.putGroup(MockGroup("g", "g", listOf("a")))
        mocks.setTracked("g", true)
        assertEquals(listOf(NetworkMock("a", "a")), stores.mockStore().rules.value)
        assertEquals(listOf(MockGroup("g", "g", listOf("a"))), stores.mockStore().groups.value)
    }

    @Test
    fun trackedGroupsSurviveAReopen() {
        trackAccount()
        val newStores = NetworkStores()
        opened.forEach { it.close() }
        assertEquals(setOf("Account"), open(stores = newStores).trackedGroups.value)
        // The tracked groups from config are also published to the new NetworkStore's selection.
        assertEquals(setOf("Account"), newStores.networkStore.selected.value)
    }
}
