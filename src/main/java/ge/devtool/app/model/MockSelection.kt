package ge.devtool.app.model

/** Rule ids share one selection map with group ids; an encoded rule id can't be taken for a group id. */
object MockSelection {
    private const val RULE_PREFIX = "rule:"

    fun encode(id: String): String = RULE_PREFIX + id
}
