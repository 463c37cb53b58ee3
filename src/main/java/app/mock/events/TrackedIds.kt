package app.mock.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty, and SerialName keeps the encoded type name fixed if
 * the class is renamed or moved.
 */
@Serializable
@SerialName("ge.devtool.app.networkmocks.TrackedIds")
data class TrackedIds(
    val groups: Map<String, String> = emptyMap(),
    val rules: Map<String, TrackedRule> = emptyMap(),
    val ungrouped: Set<String> = emptySet(),
    // the only nullable field; left out of the encoded form while null
    val wanted: Set<String>? = null,
    val pending: Set<String> = emptySet(),
    val strays: Set<String> = emptySet(),
)
