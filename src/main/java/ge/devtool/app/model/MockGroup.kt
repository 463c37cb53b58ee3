package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** A named set of rules, listed by id in [mockIds]. */
@Serializable
data class MockGroup(
    val id: String,
    val name: String,
    val mockIds: List<String> = emptyList(),
    val isEnabled: Boolean = true,
    val createdAt: Long = 0,
)
