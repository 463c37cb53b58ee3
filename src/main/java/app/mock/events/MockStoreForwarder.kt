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
    override fun removeMock(mock: NetworkMock)         = store.removeMock(mock)
    override fun addMockName(name: String)             = store.addMockName(name)
    /**
     * The whole list goes over in one addMocks call, not as separate addMock calls.
     */
    override fun addMocks(mocks: List<NetworkMock>)    = store.addMocks(mocks)
    override fun removeMockName(name: String)          = store.removeMockName(name)
    override fun addGroup(group: MockGroup)            = store.addGroup(group)
    override fun removeGroup(group: MockGroup)         = store.removeGroup(group)
    override fun renameMock(mockName: String)          = store.renameMock(mockName)
}
