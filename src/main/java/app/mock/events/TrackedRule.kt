package app.mock.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tracking record of one rule: the files it is tracked in and its hash.
 */
@Serializable
@SerialName("ge.devtool.app.networkmocks.TrackedRule")
data class TrackedRule(
    val files: Set<String> = emptySet(),
    val hash: String = "",
)
