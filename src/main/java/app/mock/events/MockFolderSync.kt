package app.mock.events

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.networkstore.NetworkStores
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.ConfigStore
import ge.devtool.app.storage.supervisedScope
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

/**
 * Keeps a project's mocks in sync with its mocks folder: edits made in the app are
 * written there, and changes found in the folder are taken back in.
 *
 * The public entry points are synchronized, as the watchers, the UI and closing
 * call in from different threads.
 */
class MockFolderSync(
    private val folder: File?,
    storeDir: File,
    private val mocksStore: ConfigStore<List<NetworkMock>>,
    private val groupsStore: ConfigStore<List<MockGroup>>,
    private val networkStores: NetworkStores,
    private val usageCounts: StateFlow<Map<String, Int>> = networkStores.picked.uses,
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    private val trackedStore = ConfigStore("tracked_mocks.json", TrackedIds.serializer(), TrackedIds(), storeDir)
    private val scope = supervisedScope(Dispatchers.IO)

    private var selectedIds = setOf<String>()

    /** The folder as of the last sync. */
    private var folderHash: Int? = null
    private var closed = false
    private var writeFailed = false
    private var pendingRefresh = false

    /** The selected group ids. */
    private val selectedState = MutableStateFlow<Set<String>>(emptySet())
    val selected = selectedState.asStateFlow()

    private val problemsState = MutableStateFlow<List<String>>(emptyList())
    /** Files that could not be taken in by the last reading. */
    val problems = problemsState.asStateFlow()

    private val errorState = MutableStateFlow<String?>(null)
    /** Why writing to the project's mocks folder currently fails; clears on the next success. */
    val error = errorState.asStateFlow()

    val hasFolder: Boolean get() = folder != null

    @Synchronized
    fun load() {
        mocksStore.load()
        groupsStore.load()
        val tracked = trackedStore.load()
        // With no stored selection, every tracked group counts as selected.
        selectedIds = tracked.wanted ?: tracked.groups.keys
        reloadFromFolder()
        // The first watcher pass syncs to the folder.
        pendingRefresh = true
    }

    /** Takes the state from the folder — also across a change that came from outside. */
    private fun reloadFromFolder() {
        val folder = folder ?: return
        // Recorded even when the folder is missing, so later polls only reload once the hash
        // changes again.
        folderHash = MockFolderStore.hash(folder)
        if (!folder.isDirectory) {
            // The folder vanished; the mocks are left as they are.
            AppLogger.w("MockFolderSync", "The project folder isn't there; its mocks stay as the app has them")
            return
        }
        val problems = mutableListOf<String>()
        val disk = MockFolderReader.parse(MockFolderStore.read(folder) { path, e ->
            problems.add("$path: ${e.message ?: "can't be read"}")
        })
        val allProblems = problems + disk.problems
        allProblems.forEach { AppLogger.w("MockFolderSync", "Mocks folder: $it") }
        problemsState.value = allProblems

        val tracked = trackedStore.value
        val incoming = groupsStore.value.filter { it.id in selectedIds }.flatMap { it.mockIds }
        // Mocks of selected groups that have no tracked rule yet are added to what is already
        // pending.
        val pending = tracked.pending + incoming.filter { it !in tracked.rules }
        val merged = MockPlanner.merge(mocksStore.value, groupsStore.value, tracked, disk, pending)
        // A pending id is only kept while the folder holds a mock with that id.
        val pendingKept = tracked.pending.filterTo(HashSet()) { id -> disk.mocks.any { it.id == id } }

        mocksStore.save(merged.mocks)
        groupsStore.save(merged.groups)
        // Groups newly tracked after the merge become selected, deselected ones stay out, and
        // selected ids not yet tracked are kept. Example: tracked {a,b}, selected {a,c}, merged
        // {a,b,d} gives {a,b,d} - {b} + {c} = {a,c,d}.
        selectedIds = merged.tracked.groups.keys - (tracked.groups.keys - selectedIds) +
            (selectedIds - tracked.groups.keys)
        saveTracked(merged.tracked.copy(pending = pendingKept, strays = tracked.strays))
        publishSelection()
    }

    @Synchronized
    fun close() {
        closed = true
        scope.cancel()
    }

    fun startWatchers() {
        if (folder == null) return
        scope.launch {
            // drop(1) skips the values present when collecting starts, and debounce folds bursts
            // of edits within 300 ms into one sync.
            combine(mocksStore.state, groupsStore.state, usageCounts) { _, _, _ -> }
                .drop(1)
                .debounce(300)
                .collect { syncToFolder() }
        }
        // Polls the folder for changes made outside the app.
        scope.launch {
            while (isActive) {
                // Each pass takes in outside changes first, then retries a failed or first sync.
                delay(2000)
                folderChanged()
                resyncIfDirty()
            }
        }
    }

    /** Same as [setGroupSelected], but run on the background scope. */
    fun setGroupSelectedAsync(groupId: String, selected: Boolean) {
        // Keeps the caller off the lock and the file work.
        scope.launch { setGroupSelected(groupId, selected) }
    }

    @Synchronized
    fun setGroupSelected(groupId: String, selected: Boolean) {
        // After close, selection changes are dropped.
        if (closed) return
        selectedIds = if (selected) selectedIds + groupId else selectedIds - groupId
        // Stores the new selection as the wanted one when it differs from the tracked groups.
        saveTracked(trackedStore.value)
        syncToFolder()
    }

    @Synchronized
    fun syncToFolder() {
        val folder = folder ?: return
        if (closed || !folder.isDirectory) return
        pendingRefresh = false

        val current = MockFolderStore.hash(folder)
        // A null hash means the folder has never been read in.
        if (folderHash == null || current != folderHash) {
            // The folder changed since the last sync; take it in first.
            reloadFromFolder()
            pushMocks(mocksStore.value, groupsStore.value)
        }
        // Files that couldn't be read are not written over.
        if (problemsState.value.isNotEmpty()) {
            publishSelection()
            return
        }

        val tracked = trackedStore.value

        val plan = MockPlanner.plan(
            mocksStore.value,
            groupsStore.value,
            selectedIds,
            tracked,
            usageCounts.value.keys,
            idFactory,
        )
        if (plan.hasRemaps()) {
            mocksStore.update(plan::renameMocks)
            groupsStore.update(plan::renameGroups)
            pushMocks(mocksStore.value, groupsStore.value)
            // Group ids and rule ids from the plan go into one selection map, rule ids on both
            // sides encoded with MockSelection.
            val selection = plan.groupIds +
                plan.ruleIds.entries.associate { MockSelection.encode(it.key) to MockSelection.encode(it.value) }
            networkStores.networkStore.saveSelection(selection)
        }
        selectedIds = plan.groups
        saveTracked(tracked)

        val write = MockPlanner.prepareWrite(mocksStore.value, groupsStore.value, plan, tracked)
        writeFailed = !writeFolder(folder, write)
        // After a failed write, track what is actually in the folder rather than the plan.
        saveTracked(if (writeFailed) mergeFolderState(folder, write, tracked) else write.tracked)
        publishSelection()
        // Taken after our own write, so the next poll doesn't treat that write as an outside
        // change.
        folderHash = MockFolderStore.hash(folder)
    }

    /** Whether the whole thing went into the folder. */
    private fun writeFolder(folder: File, write: MockPlanner.Write): Boolean {
        // Nothing to write counts as success and clears an earlier error.
        if (write.files.isEmpty() && write.delete.isEmpty()) {
            errorState.value = null
            return true
        }
        return try {
            MockFolderStore.write(folder, write.files, write.delete)
            errorState.value = null
            true
        } catch (e: IOException) {
            // writeFailed still holds the previous outcome here, so only the first of a run of
            // failures is logged.
            if (!writeFailed) AppLogger.e("MockFolderSync", "Can't write the project's mocks folder", e)
            errorState.value =
            // Name it relative to the folder, not with the full path.
            (e.message ?: "can't be written").removePrefix(folder.absolutePath).trimStart(File.separatorChar)
            false
        }
    }

    /** The state that belongs to the folder's actual content, instead of what was planned only. */
    private fun mergeFolderState(
        folder: File,
        write: MockPlanner.Write,
        before: TrackedIds,
    ): TrackedIds {
        val disk = MockFolderReader.parse(MockFolderStore.read(folder))
        val diskMocks = disk.mocks.associateBy { it.id }
        val rules = write.tracked.rules.mapNotNull { (id, planned) ->
            val kept = before.rules[id]
            // Files tracked before stay tracked next to the planned ones.
            val files = planned.files + (kept?.files ?: emptySet())
            when {
                // None of its files were part of the write: keep the plan.
                planned.files.none { it in write.files } -> id to planned.copy(files = files)
                // Was written: judged by what's actually in the folder.
                else -> {
                    val mock = diskMocks[id]
                    when {
                        // Track it as it is in the folder.
                        mock != null -> id to TrackedRule(
                            files + (disk.extraFiles[id] ?: emptySet()),
                            MockPlanner.mockHash(mock),
                        )
                        // Gone from the folder: keep what was tracked before, if anything.
                        kept != null -> id to kept.copy(files = files)
                        else -> null
                    }
                }
            }
        }.toMap()

        val diskGroups = disk.groups.associateBy { it.id }
        val synced = write.tracked.groups.keys
            .filter { MockFolderReader.groupFile(it) in write.files }
        val groups = write.tracked.groups.mapNotNull { (id, planned) ->
            when {
                id !in synced -> id to planned
                else -> diskGroups[id]
                    ?.let { id to MockPlanner.groupHash(it, it.mockIds.toSet()) }
                    // The group isn't in the folder: keep what was tracked before.
                    ?: before.groups[id]?.let { id to it }
            }
        }.toMap()

        // Mocks of written groups that the folder's copy of the group doesn't list stay pending.
        val incoming = groupsStore.value.filter { it.id in synced }.flatMapTo(HashSet()) { group ->
            val stored = diskGroups[group.id]
            // Example: the group lists {m1,m2,m3} and the folder's copy lists {m1}, so m2 and m3
            // stay pending.
            group.mockIds - (stored?.mockIds ?: emptyList()).toSet()
        }
        // Files of rules that dropped out but are still in the folder.
        val stray = write.tracked.rules
            .filterKeys { it !in rules }
            .values
            .flatMapTo(HashSet()) { it.files }
            .filter { File(folder, it).isFile }

        // On each side the merged entries win over the earlier ones; rules and groups that map to
        // null keep their earlier entries.
        return TrackedIds(
            groups = before.groups + groups,
            rules = before.rules + rules,
            ungrouped = write.tracked.ungrouped,
            pending = before.pending + incoming,
            strays = before.strays + stray,
        )
    }

    /** Syncs to the folder again after a failed write, or when the first sync is still due. */
    @Synchronized
    fun resyncIfDirty() {
        if (writeFailed || pendingRefresh) syncToFolder()
    }

    /** Takes in the folder if it changed since the last sync; returns whether it did. */
    @Synchronized
    fun folderChanged(): Boolean {
        val folder = folder ?: return false
        // An unchanged hash means there is nothing to take in.
        if (closed || MockFolderStore.hash(folder) == folderHash) return false
        reloadFromFolder()
        pushMocks(mocksStore.value, groupsStore.value)
        return true
    }

    private fun saveTracked(tracked: TrackedIds) {
        // The selection is only stored when it differs from the tracked groups.
        val wanted = if (selectedIds == tracked.groups.keys) null else selectedIds
        trackedStore.save(tracked.copy(wanted = wanted))
    }

    /** Publishes the selection to [selected] and to the network store. */
    private fun publishSelection() {
        selectedState.value = selectedIds
        networkStores.networkStore.publishSelected(selectedIds)
    }

    /** Hands the current mocks and groups to the network store. */
    private fun pushMocks(mocks: List<NetworkMock>, groups: List<MockGroup>) {
        networkStores.networkStore.pushMocks(mocks, groups)
    }
}
