package app.mock.events

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

// Forwards every MockChangeListener call unchanged to the MockRepository.
class MockStoreForwarder(private val store: MockRepository) : MockChangeListener {
    /**
     * Expression bodies return whatever the repository returns, so these overrides compile only
     * while its return types match the listener's.
     */
    override fun addMock(mock: NetworkMock)            = store.addMock(mock)
    override fun updateMock(mock: NetworkMock)         = store.updateMock(mock)
    override fun removeMock(id: String)                = store.removeMock(id)
    /**
     * The whole list goes over in one replaceMocks call, not as separate addMock calls.
     */
    override fun replaceMocks(mocks: List<NetworkMock>) = store.replaceMocks(mocks)
    override fun restartMock(id: String)               = store.restartMock(id)
    override fun addGroup(group: MockGroup)            = store.addGroup(group)
    override fun updateGroup(group: MockGroup)         = store.updateGroup(group)
    override fun removeGroup(groupId: String)          = store.removeGroup(groupId)
}
