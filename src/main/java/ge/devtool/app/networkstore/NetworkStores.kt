package ge.devtool.app.networkstore

import app.mock.events.MockRepository
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What the app shares for one project. */
class NetworkStores {
    val networkStore = NetworkStore()
    val picked = PickedMocks()
    private val mockStore = MockRepository(picked)

    /** The one shared live mock store. */
    fun mockStore(): MockRepository = mockStore
}

/** Keeps what the mocks hand the UI. */
class NetworkStore {
    private val mocksState = MutableStateFlow<List<NetworkMock>>(emptyList())
    private val groupsState = MutableStateFlow<List<MockGroup>>(emptyList())
    private val selectedState = MutableStateFlow<Set<String>>(emptySet())
    private val selectionState = MutableStateFlow<Map<String, String>>(emptyMap())
    val mocks = mocksState.asStateFlow()
    val groups = groupsState.asStateFlow()
    val selected = selectedState.asStateFlow()
    val selection = selectionState.asStateFlow()

    fun pushMocks(mocks: List<NetworkMock>, groups: List<MockGroup>) {
        mocksState.value = mocks
        groupsState.value = groups
    }

    fun publishSelected(groupIds: Set<String>) {
        selectedState.value = groupIds
    }

    fun saveSelection(selection: Map<String, String>) {
        selectionState.value = selection
    }
}

/** Per mock id, how many requests that mock answered; the app's request side fills it. */
class PickedMocks {
    val uses = MutableStateFlow<Map<String, Int>>(emptyMap())
}
