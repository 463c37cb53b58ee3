package app.mock.events

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.networkstore.PickedMocks
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The live mock store: the rules, groups and excluded hosts that requests are matched against.
 * The [MockChangeListener] calls arrive here through [MockStoreForwarder].
 */
class MockRepository(private val picked: PickedMocks) {
    private val rulesState = MutableStateFlow<List<NetworkMock>>(emptyList())
    private val groupsState = MutableStateFlow<List<MockGroup>>(emptyList())
    private val hostsState = MutableStateFlow<Set<String>>(emptySet())
    private val idsState = MutableStateFlow<Set<String>?>(null)
    val rules = rulesState.asStateFlow()
    val groups = groupsState.asStateFlow()
    val excludedHosts = hostsState.asStateFlow()
    val ids = idsState.asStateFlow()

    fun setRules(rules: List<NetworkMock>, groups: List<MockGroup>) {
        rulesState.value = rules
        groupsState.value = groups
    }

    fun setExcludedHosts(hosts: Set<String>) {
        hostsState.value = hosts
    }

    /** Kept as given; null for none. */
    fun setIds(ids: Set<String>?) {
        idsState.value = ids
    }

    fun clear() {
        setRules(emptyList(), emptyList())
        setExcludedHosts(emptySet())
    }

    /** Appends the rule. */
    fun addMock(rule: NetworkMock) = rulesState.update { it + rule }

    /** The rule with this id takes the new value. */
    fun updateMock(rule: NetworkMock) = rulesState.update { rules -> rules.map { if (it.id == rule.id) rule else it } }

    /** Drops the rule with this id. */
    fun removeMock(id: String) = rulesState.update { rules -> rules.filter { it.id != id } }

    /** Replaces the rule list. */
    fun replaceMocks(rules: List<NetworkMock>) = rulesState.update { rules }

    /** Starts the rule over: its count of answered requests is dropped. */
    fun restartMock(id: String) = picked.uses.update { it - id }

    /** Appends the group. */
    fun addGroup(group: MockGroup) = groupsState.update { it + group }

    /** The group with this id takes the new value. */
    fun updateGroup(group: MockGroup) = groupsState.update { groups -> groups.map { if (it.id == group.id) group else it } }

    /** Drops the group with this id. */
    fun removeGroup(id: String) = groupsState.update { groups -> groups.filter { it.id != id } }
}
