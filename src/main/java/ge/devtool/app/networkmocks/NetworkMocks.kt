package ge.devtool.app.networkmocks

import ge.devtool.app.networkstore.NetworkStores
import java.io.File

/**
 * Project-level owner of the mocks; opens them lazily on first use.
 */
class NetworkMocks(
    private val configDir: File,
    private val trackingDir: File?,
    private val stores: NetworkStores,
) {

    private var mocks: ProjectMocks? = null
    private var closed = false

    @Synchronized
    fun open(): ProjectMocks {
        // Closing is permanent, while release allows a later open to create a new instance.
        check(!closed) { "The project's mocks are closed" }
        var current = mocks
        if (current == null) {
            // Created under the monitor, so concurrent callers share one ProjectMocks until
            // release or close.
            current = ProjectMocks.create(configDir, trackingDir, stores)
            mocks = current
        }
        return current
    }

    /**
     * Closes the open mocks, if any, and clears the shared mock store; calling [open]
     * again loads them anew.
     */
    @Synchronized
    fun release() {
        mocks?.close()
        mocks = null
        // The shared mock store is reset even when no mocks were open.
        stores.mockStore().setIds(null)
        stores.mockStore().clear()
    }

    /** Closes the mocks for good; [open] fails afterwards. */
    @Synchronized
    fun close() {
        // Set before closing the mocks, so open fails from here on even if that close throws.
        closed = true
        mocks?.close()
        mocks = null
    }
}
