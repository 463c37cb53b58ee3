package ge.devtool.app.networkmocks

import app.mock.events.MockChangeListener
import app.mock.events.MockFolderSync
import app.mock.events.MockStoreForwarder
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.networkstore.NetworkStores
import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Everything Network Mock owns for one project: the rule set, the groups, the
 * excluded-hosts list, the folder tracking, and the Flows the UI collects.
 *
 * Multi-part methods (check-then-act or write-then-snapshot) hold [lock] so they
 * stay atomic.
 */
class ProjectMocks(
    configDir: File,
    trackingDir: File?,
    stores: NetworkStores,
    private val ruleApplier: MockChangeListener = MockStoreForwarder(stores.mockStore()),
) {

    private val rulesStore = ConfigStore(
        fileName = "network_mocks.json",
        serializer = ListSerializer(NetworkMock.serializer()),
        default = emptyList(),
        configDir = configDir,
    )
    private val groupsStore = ConfigStore(
        fileName = "mock_groups.json",
        serializer = ListSerializer(MockGroup.serializer()),
        default = emptyList(),
        configDir = configDir,
    )
    private val excludedHostsStore = ConfigStore(
        fileName = "network_excluded_hosts.json",
        serializer = SetSerializer(String.serializer()),
        default = emptySet(),
        configDir = configDir,
    )

    private val snapshotWriter = stores.mockStore()
    private val tracker = MockFolderSync(trackingDir, configDir, rulesStore, groupsStore, stores)

    /** Serializes each store RMW together with the change it addresses. */
    private val lock = Any()

    val rules: StateFlow<List<NetworkMock>> = rulesStore.state
    val groups: StateFlow<List<MockGroup>> = groupsStore.state
    val excludedHosts: StateFlow<Set<String>> = excludedHostsStore.state

    /** Which groups are tracked to the folder. */
    val trackedGroups: StateFlow<Set<String>> get() = tracker.selected

    /** Problems found in the tracking folder. */
    val folderProblems: StateFlow<List<String>> get() = tracker.problems

    /** The last folder write error. */
    val folderWriteError: StateFlow<String?> get() = tracker.error

    /** True when there's a tracking folder. */
    val canTrack: Boolean get() = tracker.hasFolder

    /**
     * The tracker gets the rule and group stores and loads before the snapshot is seeded from
     * them. Watchers start last, once rules, groups and excluded hosts are in the mock store.
     */
    init {
        tracker.load()
        snapshotWriter.setRules(rulesStore.value, groupsStore.value)
        snapshotWriter.setExcludedHosts(excludedHostsStore.load())
        tracker.startWatchers()
    }

    /** Append [rules], persist, and pass each one to [ruleApplier]. */
    fun addRules(rules: List<NetworkMock>) = synchronized(lock) {
        // Appended without an id check, so a rule whose id already exists is kept twice. An empty
        // list changes nothing and reaches no applier call.
        rulesStore.update { it + rules }
        rules.forEach { ruleApplier.addMock(it) }
    }

    /** Update rules matching [ids] (all when null), persist, and pass the updated rules to [ruleApplier]. */
    fun updateRules(ids: Set<String>?, mapper: (NetworkMock) -> NetworkMock): List<NetworkMock> = synchronized(lock) {
        rulesStore.update { rules ->
            rules.map { rule -> if (ids == null || rule.id in ids) mapper(rule) else rule }
        }
        // Read back after the update. Null ids return every rule, and an empty set returns none.
        rulesStore.value.filter { ids == null || it.id in ids }.onEach { ruleApplier.updateMock(it) }
    }

    /** Update the rule [id] and persist it. */
    fun updateRule(id: String, mapper: (NetworkMock) -> NetworkMock): NetworkMock? =
        updateRules(setOf(id), mapper).firstOrNull()

    /** Drop rules matching [ids], persist, and pass each id to [ruleApplier]. */
    fun removeRules(ids: Set<String>) = synchronized(lock) {
        rulesStore.update { rules -> rules.filter { it.id !in ids } }
        // Every given id is passed on, including ids no rule had.
        ids.forEach { ruleApplier.removeMock(it) }
    }

    /** Replace the whole rule list, persist, and pass the result to [ruleApplier]. */
    fun replaceRules(mapper: (List<NetworkMock>) -> List<NetworkMock>): List<NetworkMock> = synchronized(lock) {
        rulesStore.update(mapper)
        rulesStore.value.also { ruleApplier.replaceMocks(it) }
    }

    /** Restart the rule [id] in [ruleApplier]. */
    fun restartRule(id: String) = ruleApplier.restartMock(id)

    /** Add the group if its id is new, otherwise replace the matching group. */
    fun putGroup(group: MockGroup) = synchronized(lock) {
        // Set inside the update lambda, so the branch below follows the list that was actually
        // written.
        var replaced = false
        groupsStore.update { groups ->
            replaced = groups.any { it.id == group.id }
            if (replaced) groups.map { if (it.id == group.id) group else it }
            else groups + group
        }
        if (replaced) {
            ruleApplier.updateGroup(group)
        } else {
            ruleApplier.addGroup(group)
        }
    }

    /** Update groups matching [ids] (all when null); returns the groups that changed. */
    fun updateGroups(ids: Set<String>?, mapper: (MockGroup) -> MockGroup): List<MockGroup> = synchronized(lock) {
        val changed = ArrayList<MockGroup>()
        groupsStore.update { groups ->
            changed.clear()
            groups.map { group ->
                if (ids == null || group.id in ids) mapper(group).also {
                    // Only groups whose mapped value is not equal to the old one are reported. A
                    // mapper that returns an equal group triggers no applier call.
                    if (it != group) {
                        changed += it
                    }
                } else group
            }
        }
        changed.onEach { ruleApplier.updateGroup(it) }
    }

    /** Update the group [id] and return its new value. */
    fun updateGroup(id: String, mapper: (MockGroup) -> MockGroup): MockGroup? {
        updateGroups(setOf(id), mapper)
        // Read from the state after the lock is released. Null when no group has this id, and the
        // stored value even when nothing changed.
        return groups.value.find { it.id == id }
    }

    /** Drop a group from the registry. */
    fun removeGroup(id: String) = synchronized(lock) {
        groupsStore.update { groups -> withoutGroup(id, groups) }
        ruleApplier.removeGroup(id)
    }

    /** Set whether the group [id] is tracked to the folder. */
    fun setTracked(id: String, selected: Boolean) = tracker.setGroupSelectedAsync(id, selected)

    /** Replace the set of excluded hosts, persist, and pass it to the mock store. */
    fun setExcludedHosts(mapper: (Set<String>) -> Set<String>) = synchronized(lock) {
        // Excluded hosts go straight to the mock store rather than through ruleApplier.
        excludedHostsStore.update(mapper)
        snapshotWriter.setExcludedHosts(excludedHostsStore.value)
    }

    /** Shut down the folder tracker. */
    fun close() = tracker.close()

    /**
     * Drops every group with this id. An unknown id leaves the list as it was.
     */
    private fun withoutGroup(id: String, groups: List<MockGroup>): List<MockGroup> =
        groups.filter { it.id != id }

    companion object {
        /**
         * Create a [ProjectMocks] for the project at [configDir], with optional folder groups
         * tracked under [trackingDir].
         */
        fun create(configDir: File, trackingDir: File?, stores: NetworkStores): ProjectMocks =
            ProjectMocks(configDir, trackingDir, stores)
    }
}
