package ge.devtool.app.networkmocks

import app.mock.events.MockFolderStore
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.networkstore.NetworkStores
import java.io.File
import kotlin.io.path.createTempDirectory

/**
 * Uses the library as the app does: `mvn -q test-compile exec:java [-Dexec.args="CONFIG_DIR MOCKS_DIR"]`.
 * Without arguments it works in two new temporary folders.
 */
fun main(args: Array<String>) {
    val configDir = args.getOrNull(0)?.let(::File) ?: createTempDirectory("network-mocks-config").toFile()
    val mocksDir = args.getOrNull(1)?.let(::File) ?: createTempDirectory("network-mocks-folder").toFile()
    mocksDir.mkdirs()
    val networkMocks = NetworkMocks(configDir, mocksDir, NetworkStores())
    val mocks = networkMocks.open()

    mocks.addRules(listOf(NetworkMock("r1", "Get users"), NetworkMock("r2", "Post login"), NetworkMock("r3", "Health")))
    mocks.putGroup(MockGroup("g1", "Account", listOf("r1", "r2")))
    mocks.setTracked("g1", true)
    // The sync runs in the background; it has written the folder once the group's file is there.
    val deadline = System.currentTimeMillis() + 10_000
    while (MockFolderStore.read(mocksDir).keys.none { it.startsWith("groups/") } && System.currentTimeMillis() < deadline) {
        Thread.sleep(100)
    }

    println("Mocks folder $mocksDir:")
    MockFolderStore.read(mocksDir).forEach { (path, text) -> println("--- $path\n$text") }
    println("Rules: " + mocks.rules.value.joinToString { "${it.id} (${it.name})" })
    println("Tracked groups: ${mocks.trackedGroups.value}")
    println("Folder problems: ${mocks.folderProblems.value}")
    networkMocks.close()
}
