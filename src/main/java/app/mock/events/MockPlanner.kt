package app.mock.events

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.security.MessageDigest

/**
 * Pure mock sync/export logic: content hashes, folder merges, export plans and write sets
 * are computed from plain inputs and returned as values.
 */
object MockPlanner {

    /** Result for reconciling the folder into the live set (sync). */
    data class Merged(
        val mocks: List<NetworkMock>,
        val groups: List<MockGroup>,
        val tracked: TrackedIds
    )

    /** Export plan: id remaps plus the serialized rule, group and ungrouped ids. */
    data class Plan(
        val ruleIds: Map<String, String>,
        val groupIds: Map<String, String>,
        val rules: Set<String>,
        val groups: Set<String>,
        val ungrouped: Set<String>
    ) {
        fun hasRemaps(): Boolean = ruleIds.isNotEmpty() || groupIds.isNotEmpty()

        /** Applies the rule remap; planned rules also take the last id segment as their name. */
        fun renameMocks(mocks: List<NetworkMock>): List<NetworkMock> = mocks.map { mock ->
            val id = ruleIds[mock.id] ?: mock.id
            if (id in rules) {
                // For example, id "api/users/get" gets the name "get".
                mock.copy(id = id, name = id.substringAfterLast('/'))
            } else {
                mock.copy(id = id)
            }
        }

        /** Applies the group and rule remaps; planned groups are also named after their id. */
        fun renameGroups(groupList: List<MockGroup>): List<MockGroup> = groupList.map { group ->
            val id = groupIds[group.id] ?: group.id
            // Member ids are remapped even for groups not in the plan.
            val mockIds = group.mockIds.map { ruleIds[it] ?: it }
            if (id in groups) {
                group.copy(id = id, name = id, mockIds = mockIds)
            } else {
                group.copy(id = id, mockIds = mockIds)
            }
        }
    }

    /** Files to write, files to delete, and the tracked state after the write. */
    data class Write(
        val files: Map<String, String>,
        val delete: Set<String>,
        val tracked: TrackedIds
    )

    /** Content hash of the files a single mock serializes to. */
    fun mockHash(mock: NetworkMock): String = trackedHash(filesFor(mock))

    /** Content hash of a group, counting only the member ids contained in [knownMockIds]. */
    fun groupHash(group: MockGroup, knownMockIds: Set<String>): String =
        trackedHash(mapOf(group.id to group.mockIds.filter { it in knownMockIds }.joinToString("\n")))

    /**
     * Folds a parsed mocks folder into the current live [liveMocks]/[liveGroups].
     *
     * - A file entry whose hash still equals the tracked one defers to the live entry when the
     *   live entry changed or is gone (a gone one is dropped). Otherwise the file entry is taken,
     *   keeping the live enabled flag and creation time.
     * - Live entries missing from the folder stay when untracked or kept by the parse.
     * - Rules count as ungrouped when tracked as such, or when present in the folder outside
     *   every group and not in [deletedLiveMockIds].
     */
    fun merge(
        liveMocks: List<NetworkMock>,
        liveGroups: List<MockGroup>,
        tracked: TrackedIds,
        parsed: MockFolderReader.MockFolderParseResult,
        deletedLiveMockIds: Set<String>
    ): Merged {
        val (mocks, ruleFiles) = mergeMocks(liveMocks, tracked, parsed)
        val liveMockIds = mocks.mapTo(HashSet()) { it.id }
        // Groups are merged after mocks because the live group hash depends on the merged mock
        // ids.
        val (groups, groupFiles) = mergeGroups(liveGroups, tracked, parsed, liveMockIds)
        val ruleDirIds = parsed.order.mapTo(HashSet()) { it.id }
        val fileGroupedIds = parsed.groups.flatMapTo(HashSet()) { it.mockIds }
        val ungrouped = ruleFiles.keys.filterTo(HashSet()) { id ->
            id in tracked.ungrouped || (ruleDirIds - fileGroupedIds - deletedLiveMockIds).contains(id)
        }
        return Merged(mocks, groups, TrackedIds(groups = groupFiles, rules = ruleFiles, ungrouped = ungrouped))
    }

    /**
     * Produces an export [Plan] for the groups in [selectedGroupIds] plus the ungrouped mocks
     * (tracked ungrouped ones and [looseMockIds] no group claims). Ids the serializer changes are
     * remapped; ids left out of the export that are tracked or taken by an exported id get
     * [freshId].
     */
    fun plan(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        selectedGroupIds: Set<String>,
        tracked: TrackedIds,
        looseMockIds: Set<String>,
        freshId: () -> String
    ): Plan {
        val selectedGroups = groups.filter { it.id in selectedGroupIds }
        val mockById = mocks.associateBy { it.id }
        val groupedIds = groups.flatMapTo(HashSet()) { it.mockIds }
        // Tracked ungrouped ids come first. Loose ids claimed by any group, selected or not, are
        // excluded, as are ids with no live mock.
        val ungroupedIdList = (tracked.ungrouped + looseMockIds.filter { it !in groupedIds })
            .filter { mockById.containsKey(it) }
        val exportedMocks = (selectedGroups.flatMap { it.mockIds } + ungroupedIdList)
            .distinct()
            .mapNotNull { mockById[it] }

        // Tracked entries still named after their id keep that id.
        val serialized = MockFolderReader.serialize(
            exportedMocks,
            selectedGroups,
            exportedMocks
                .filter { tracked.rules.containsKey(it.id) && it.name == it.id.substringAfterLast('/') }
                .associate { it.id to it.id },
            selectedGroups
                .filter { tracked.groups.containsKey(it.id) && it.name == it.id }
                .associate { it.id to it.id }
        )

        // Every live mock is remapped, not only exported ones, so ids left out can move off an id
        // an exported entry now holds.
        val remappedMock = remap(mocks.map { it.id }, serialized.ruleIds, tracked.rules.keys, freshId)
        val remappedGroup = remap(groups.map { it.id }, serialized.groupIds, tracked.groups.keys, freshId)
        val rules = serialized.ruleIds.values.toSet()
        val placed = serialized.groupIds.values.toSet()
        // getValue throws if the serializer assigned no id to an ungrouped mock that is exported.
        val ungrouped = ungroupedIdList.mapTo(HashSet()) { serialized.ruleIds.getValue(it) }
        return Plan(remappedMock, remappedGroup, rules, placed, ungrouped)
    }

    /**
     * Computes the export write for [planned]. Rules and groups are serialized only when their
     * hash differs from the tracked one; previously tracked files that are neither rewritten nor
     * still owned by a planned rule are deleted.
     */
    fun prepareWrite(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        planned: Plan,
        tracked: TrackedIds
    ): Write {
        // Insertion order puts rule files before group files.
        val toWrite = LinkedHashMap<String, String>()
        // Tracked strays are always candidates for deletion.
        val stale = HashSet(tracked.strays)

        val nowRules = mocks.filter { it.id in planned.rules }
        val rules = nowRules.associate { mock ->
            val before = tracked.rules[mock.id]
            val entries = filesFor(mock)
            val hash = trackedHash(entries)
            // All of a planned rule's previous files start as stale. Any it still owns are
            // subtracted at the end, so only renamed-away files get deleted.
            stale.addAll(before?.files ?: emptySet())
            // An unchanged rule is not rewritten but is still tracked with its current file set.
            if (before == null || before.hash != hash) toWrite.putAll(entries)
            mock.id to TrackedRule(entries.keys, hash)
        }
        // Files of tracked rules that are no longer planned.
        for (before in tracked.rules.filterKeys { it !in rules }.values) {
            stale.addAll(before.files)
        }

        // A group's hash counts members against every live mock, not only planned ones.
        val all = mocks.mapTo(HashSet()) { it.id }
        val nowRuleIds = nowRules.associate { it.id to it.id }
        val groupIds = groups.filter { it.id in planned.groups }.associate { group ->
            val hash = groupHash(group, all)
            // An untracked group yields null here, which never equals a hash, so it is always
            // written.
            if (tracked.groups[group.id] != hash) {
                val path = MockFolderReader.groupFile(group.id)
                toWrite[path] = MockFolderReader.serialize(
                    nowRules,
                    listOf(group),
                    nowRuleIds,
                    mapOf(group.id to group.id)
                ).files.getValue(path)
            }
            group.id to hash
        }
        for (id in tracked.groups.keys.filter { it !in groupIds }) {
            stale.add(MockFolderReader.groupFile(id))
        }

        val owned = rules.values.flatMapTo(HashSet()) { it.files }
        return Write(
            files = toWrite,
            delete = stale - toWrite.keys - owned,
            tracked = TrackedIds(groups = groupIds, rules = rules, ungrouped = planned.ungrouped)
        )
    }

    // --- sync merge ---

    private fun mergeMocks(
        liveMocks: List<NetworkMock>,
        tracked: TrackedIds,
        parsed: MockFolderReader.MockFolderParseResult
    ): Pair<List<NetworkMock>, Map<String, TrackedRule>> {
        val liveById = liveMocks.associateBy { it.id }
        val ruleDirIds = parsed.order.mapTo(HashSet()) { it.id }
        val files = HashMap<String, TrackedRule>()
        val rewritten = parsed.order.mapNotNull { fileMock ->
            val live = liveById[fileMock.id]
            val before = tracked.rules[fileMock.id]
            val hash = mockHash(fileMock)
            // The live entry wins only if the file still hashes to the tracked value, meaning it
            // was not edited since the last write, and the live copy differs from it. A null live
            // entry here returns null, so mapNotNull drops a mock that was deleted live.
            if (before != null && hash == before.hash && (live == null || mockHash(live) != before.hash)) {
                // File untouched since tracked, live copy changed or was removed: the live state wins.
                files[fileMock.id] = before
                live
            } else {
                files[fileMock.id] = TrackedRule(parsed.mockFiles[fileMock.id] ?: emptySet(), hash)
                // The file content wins, but the enabled flag and creation time always come from
                // the live entry when one exists.
                live?.let { fileMock.copy(isEnabled = it.isEnabled, createdAt = it.createdAt) } ?: fileMock
            }
        }
        // A live mock missing from the folder survives only if it was never tracked or the parse
        // kept it. A tracked mock absent from the folder is dropped as deleted on disk.
        val added = liveMocks.filter { live ->
            live.id !in ruleDirIds &&
                (!tracked.rules.containsKey(live.id) || live.id in parsed.keptMockIds)
        }
        for (mock in added) {
            // Kept mocks carry over their tracked record, so a later write still knows which files
            // they own.
            tracked.rules[mock.id]?.let { files[mock.id] = it }
        }
        return (added + rewritten) to files
    }

    private fun mergeGroups(
        liveGroups: List<MockGroup>,
        tracked: TrackedIds,
        parsed: MockFolderReader.MockFolderParseResult,
        liveMockIds: Set<String>
    ): Pair<List<MockGroup>, Map<String, String>> {
        val liveById = liveGroups.associateBy { it.id }
        val parsedGroupIds = parsed.groups.mapTo(HashSet()) { it.id }
        val files = HashMap<String, String>()
        val rewritten = parsed.groups.mapNotNull { fileGroup ->
            val live = liveById[fileGroup.id]
            val before = tracked.groups[fileGroup.id]
            // Filtering by the group's own ids keeps every listed member. The live side is
            // filtered by the merged mock ids instead, so members dropped by the mock merge do not
            // change its hash.
            val parsedHash = groupHash(fileGroup, fileGroup.mockIds.toSet())
            if (before != null && parsedHash == before &&
                (live == null || groupHash(live, liveMockIds) != before)
            ) {
                // File untouched since tracked, live group changed or was removed: the live state wins.
                files[fileGroup.id] = before
                live
            } else {
                files[fileGroup.id] = parsedHash
                live?.let { fileGroup.copy(isEnabled = it.isEnabled, createdAt = it.createdAt) } ?: fileGroup
            }
        }
        val added = liveGroups.filter { live ->
            live.id !in parsedGroupIds &&
                (!tracked.groups.containsKey(live.id) || live.id in parsed.keptGroupIds)
        }
        for (group in added) {
            tracked.groups[group.id]?.let { files[group.id] = it }
        }
        return (added + rewritten) to files
    }

    // --- hashing ---

    private fun filesFor(mock: NetworkMock): Map<String, String> =
        MockFolderReader.serialize(listOf(mock), emptyList(), mapOf(mock.id to mock.id)).files

    /** SHA-256 over the entries sorted by key, each key and value followed by a zero byte. */
    private fun trackedHash(entries: Map<String, String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Sorting makes the hash independent of map order. The zero bytes keep ("ab","c") and
        // ("a","bc") from hashing alike.
        for ((key, value) in entries.toSortedMap()) {
            digest.update(key.toByteArray(Charsets.UTF_8))
            digest.update(0.toByte())
            digest.update(value.toByteArray(Charsets.UTF_8))
            digest.update(0.toByte())
        }
        // Lowercase hex, always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // --- export plan ---

    private fun remap(
        sourceIds: List<String>,
        serializedIds: Map<String, String>,
        trackedIds: Set<String>,
        freshId: () -> String
    ): Map<String, String> {
        val taken = serializedIds.values.toSet()
        return sourceIds.mapNotNull { sourceId ->
            val id = serializedIds[sourceId]
            if (id != null) {
                (sourceId to id).takeIf { id != sourceId }
            } else if (sourceId in trackedIds || sourceId in taken) {
                // Not exported, but its id is tracked or now used by another entry.
                sourceId to freshId()
            } else {
                null
            }
        }.toMap()
    }
}
