package cn.galnevia.app.data

/**
 * 候选路线集合：由 selectedId 决定当前选中的候选。
 * 不可变：变更一律返回新实例。
 */
class CandidateSet private constructor(
    val items: List<NavSegmentPlan>,        // 按 id 升序
    val selectedId: Int,
    private val forces: Map<Int, Map<String, String>>,
    private val bases: Map<Int, Map<String, String>>,  // 构建时由 SegForce.roads 生成的基线
) {
    /**
     * first throws if selectedId is absent, so every path that builds a set keeps selectedId among
     * the items.
     */
    val selected: NavSegmentPlan get() = items.first { it.id == selectedId }
    val selectedForce: Map<String, String> get() = forces[selectedId] ?: emptyMap()
    val selectedBase: Map<String, String> get() = bases[selectedId] ?: emptyMap()

    /**
     * An unknown id or the current id returns the same instance.
     */
    fun select(id: Int): CandidateSet =
        if (id == selectedId || items.none { it.id == id }) this else CandidateSet(items, id, forces, bases)

    /** 替换一条候选的 plan(+force) 并把 gate 级联到全部候选：
     *  id/label/corridor 沿用原候选，force 用新候选的。 */
    fun replace(id: Int, np: NavSegmentPlan, force: Map<String, String>): CandidateSet {
        val oldIdx = items.indexOfFirst { it.id == id }
        if (oldIdx < 0) return this
        val np2 = np.copy(
            id = items[oldIdx].id,
            label = items[oldIdx].label,
            corridor = items[oldIdx].corridor,
            candidates = null,
        )
        // The chosen gate goes to every candidate, not just the replaced one.
        val g = np2.gate ?: items[oldIdx].gate  // 新候选无 gate 时沿用原候选的
        return CandidateSet(
            items = items.map {
                (if (it.id == id) np2 else it).copy(gate = g)
            },
            selectedId = selectedId,
            forces = forces + (id to force),
            bases = bases,
        )
    }

    /** 全集级联 gate——保持所有候选同 gate。 */
    fun withGate(g: MotoGate?): CandidateSet =
        CandidateSet(items.map { it.copy(gate = g) }, selectedId, forces, bases)

    companion object {
        const val MAX = 3
        const val MIN_TO_PREVIEW = 2 // 少于该数量时 from 返回 null

        /** 构建：过滤无 legs 的候选 → 缺 id 的按位置补 → 按 id 去重 → 按 id 升序取前 MAX 条。
         *  首条以 resp 本身为底，只抄首个候选的 id/label/corridor。不足 MIN_TO_PREVIEW 条返回 null。 */
        fun from(resp: NavSegmentPlan): CandidateSet? {
            val raw = resp.candidates ?: return null
            val stripped = raw.filter { it.legs.isNotEmpty() }
            // Missing ids are filled with the index after the empty-legs filter, so a filled id
            // can match an explicit one; distinctBy then keeps whichever came first.
            val sanitized = stripped.mapIndexed { idx, c -> c.copy(id = c.id ?: idx) }
                .distinctBy { it.id }                          // id 重复只留第一条
                .sortedBy { it.id }
                .take(MAX)
            if (sanitized.size < MIN_TO_PREVIEW) return null
            val head = sanitized.first()
            // The head entry keeps resp's legs, gate and texts; only id, label and corridor come
            // from the first sanitized candidate.
            val items = listOf(
                resp.copy(id = head.id, label = head.label, corridor = head.corridor, candidates = null)
            ) + sanitized.drop(1).map { c ->
                // 其余候选统一用 resp 的 gate；自身无文案时用 resp 的
                c.copy(gate = resp.gate, texts = c.texts ?: resp.texts, candidates = null)
            }
            return CandidateSet(
                items = items,
                selectedId = items.first().id!!,
                forces = emptyMap(),
                bases = items.associate { it.id!! to SegForce.roads(it) })
        }
    }
}
