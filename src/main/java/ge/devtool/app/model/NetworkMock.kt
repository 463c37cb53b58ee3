package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** One network mock rule. */
@Serializable
data class NetworkMock(
    val id: String,
    val name: String,
    val isEnabled: Boolean = true,
    val createdAt: Long = 0,
)
