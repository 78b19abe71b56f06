/*
 * Normalizes catalog brand names, model names and user queries, then matches and ranks brands and
 * models. An Index is built once from the brand list. It flattens every model and its aliases into
 * entries that carry a running catalog order, and it derives two key lists per brand. search
 * splits the query into words and filters brands by key prefix or substring. For models it first
 * strips the longest recognized brand key from the front of the query and matches the remainder
 * inside that brand, falling back to a catalog-wide match. Hits are scored, deduplicated per
 * model, grouped by each brand's best score and capped at LIMIT.
 */
package cn.galnevia.app.data

/**
 * 车辆搜索：品牌/车型名归一化（全角 ASCII 折成半角、大小写不敏感、忽略空白与分隔符）后，
 * 在全量品牌或锁定品牌内做多级子串匹配，支持汉字搜索。纯逻辑、无 UI 依赖。
 */
object VehicleSearch {

    /**
     * norm is what queries are compared against; raw is kept so an alias hit can be reported in
     * its catalog spelling.
     */
    class Name(val norm: String, val alias: Boolean, val raw: String)
    /**
     * One entry per model in the catalog; order is unique across all brands, so it serves as the
     * dedup key and the final tie-breaker.
     */
    class Entry(
        val brandIndex: Int,
        val order: Int,
        val category: String,
        val model: String,
        val names: List<Name>
    )

    /** 预建索引。pinyinFallback 给没有 akaPinyin/akaInitials 的品牌补算拼音：返回 (pinyin, initials)。 */
    class Index(
        val brands: List<CatalogBrand>,
        pinyinFallback: (CatalogBrand) -> Pair<String, String> = { "" to "" }
    ) {
        internal val entries: List<Entry>
        internal val recognizeKeys: List<List<String>>   // 识别品牌前缀用的键：去掉共享且非本品牌名字的首字母
        internal val brandKeys: List<List<String>>        // 品牌筛选用的键：全部键另加 mono
        internal val sharedInitials: Set<String>          // 多家品牌共有的首字母

        init {
            val es = mutableListOf<Entry>()
            var order = 0
            brands.forEachIndexed { bi, b ->
                b.categories.forEach { c ->
                    c.models.forEach { m ->
                        val names = listOf(Name(norm(m), alias = false, raw = m)) +
                            b.aliasesOf(m).map { Name(norm(it), alias = true, raw = it) }
                        // order keeps counting across brands, so two brands with the same model
                        // name still get distinct entries.
                        es += Entry(bi, order++, c.name, m, names)
                    }
                }
            }
            entries = es

            // 多家品牌共有的首字母（归一后含汉字或 ≥2 字符才计数）
            val share = HashMap<String, Int>()
            for (b in brands) {
                val iv = norm(b.akaInitials)
                // Initials that normalize to a single non-Han character are not counted, so
                // one-letter initials can never become shared.
                if (iv.isEmpty() || !(containsHan(iv) || iv.length >= 2)) continue
                share[iv] = (share[iv] ?: 0) + 1
            }
            // Only initials held by at least two brands qualify; for example, two brands whose
            // initials both normalize to "bj" put "bj" in the set.
            sharedInitials = share.filterValues { it >= 2 }.keys

            val raw = brands.map { b ->
                val ks = (listOf(b.name, b.nameEn, b.key) + b.akaNames).toMutableList()
                // 无 akaPinyin/akaInitials 时用 pinyinFallback 补算拼音键
                if (b.akaPinyin.isNotEmpty() || b.akaInitials.isNotEmpty()) ks += listOf(b.akaPinyin, b.akaInitials)
                else pinyinFallback(b).let { (p, iv) -> ks += listOf(p, iv) }
                // Keeps the first occurrence, in the order name, nameEn, key, aka names, pinyin,
                // initials; single non-Han characters are dropped here.
                val dedup = mutableListOf<String>()
                for (k in ks) {
                    val n = norm(k)
                    if (n.isNotEmpty() && n !in dedup && (containsHan(n) || n.length >= 2)) dedup += n
                }
                dedup
            }
            // 识别时去掉被多家共享、且不等于本品牌其它名字的首字母键
            recognizeKeys = brands.mapIndexed { i, b ->
                val silly = norm(b.akaInitials)
                // A key is removed only when it is this brand's own initials, is shared, and is
                // not also one of its other names; a shared "bj" stays if the brand's key
                // normalizes to "bj".
                val trusted = listOf(b.name, b.nameEn, b.key, b.akaPinyin).plus(b.akaNames)
                    .map { norm(it) }.toSet()
                raw[i].filterNot { it == silly && it in sharedInitials && it !in trusted }
            }
            // 品牌筛选：全部键，另加归一后的 mono（单字符也收录）
            brandKeys = brands.mapIndexed { i, b ->
                val l = raw[i].toMutableList()
                // mono bypasses the length rule used for raw keys, so a one-character mono still
                // filters brands but never strips a prefix in searchModels.
                val m = norm(b.mono)
                if (m.isNotEmpty() && m !in l) l += m
                l
            }
        }
    }

    data class Result(val brands: List<CatalogBrand>, val models: List<ModelHit>)

    // 归一时忽略的分隔符：- _ . · ・ 各类连字符/破折号、减号
    private val IGNORED = setOf(
        0x2D, 0x5F, 0x2E, 0xB7, 0x30FB,
        0x2010, 0x2011, 0x2012, 0x2013, 0x2014, 0x2015, 0x2212
    )

    /**
     * Full-width ASCII is folded by subtracting 0xFEE0 (0xFF21 becomes 0x41, then lowercase), and
     * the separator test runs after folding, so a full-width hyphen is dropped as well; "Model-3
     * X" becomes "model3x".
     */
    fun norm(s: String): String = buildString(s.length) {
        var i = 0
        while (i < s.length) {
            var cp = s.codePointAt(i)            // 按码点遍历，代理对安全
            i += Character.charCount(cp)
            if (cp in 0xFF01..0xFF5E) cp -= 0xFEE0           // 全角 ASCII（! .. ~）→ 半角
            else if (cp == 0x3000) continue                  // 全角空格忽略
            if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp) && cp !in IGNORED)
                appendCodePoint(Character.toLowerCase(cp))
        }
    }

    /**
     * A single Han character passes the "two characters or Han" filters used in building keys and
     * in searchModels.
     */
    fun containsHan(s: String): Boolean = s.codePoints().anyMatch(Character::isIdeographic)


    /** 按空白拆词，逐词归一并去掉空词 */
    fun tokens(query: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var i = 0
        while (i < query.length) {
            val cp = query.codePointAt(i)
            i += Character.charCount(cp)
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                if (sb.isNotEmpty()) { out += sb.toString(); sb.clear() }
            } else sb.appendCodePoint(cp)
        }
        if (sb.isNotEmpty()) out += sb.toString()
        // A word made only of separators normalizes to empty and is discarded.
        return out.map { norm(it) }.filter { it.isNotEmpty() }
    }

    fun search(index: Index, query: String): Result {
        val toks = tokens(query)
        val q = toks.joinToString("")
        // A query of only spaces or separators yields two empty lists; searchBrands returns every
        // brand for an empty q only when it is called directly.
        if (q.isEmpty()) return Result(emptyList(), emptyList())
        // searchModels gets the raw query because it needs the original word boundaries.
        return Result(searchBrands(index, q), searchModels(index, query))
    }

    fun searchBrands(index: Index, q: String): List<CatalogBrand> {
        if (q.isEmpty()) return index.brands
        // 前缀命中的品牌在前，子串命中的在后
        val start = mutableListOf<CatalogBrand>()
        val contain = mutableListOf<CatalogBrand>()
        index.brands.forEachIndexed { i, b ->
            val keys = index.brandKeys[i]
            // A brand that matches by prefix goes only into start; within each group, brand list
            // order is kept.
            when {
                keys.any { it.startsWith(q) } -> start += b
                keys.any { it.contains(q) } -> contain += b
            }
        }
        return start + contain
    }

    private class Hit(val entry: Entry, val level: Int, val aliasOnly: Boolean, val split: Boolean, val alias: String?) {
        /**
         * Level outweighs both flags. A prefix hit in the brand remainder found only through an
         * alias scores 4+2+1 = 7, while an exact primary-name hit scores 0.
         */
        val score: Int get() = level * 4 + (if (split) 2 else 0) + (if (aliasOnly) 1 else 0)
    }

    private fun searchModels(index: Index, query: String): List<ModelHit> {
        val rawToks = rawWords(query)
        val toks = rawToks.map { norm(it) }.filter { it.isNotEmpty() }
        // A single ASCII character returns no models, but a single Han character is still
        // searched.
        val q = toks.joinToString("")
        // 至少 2 个字符，含汉字时单字也查
        if (q.length < 2 && !containsHan(q)) return emptyList()
        // 找出作为查询前缀的最长品牌识别键
        var pb = -1
        var prefix = ""
        // The comparison is strict, so between equally long keys the first brand in list order
        // wins.
        index.recognizeKeys.forEachIndexed { i, keys ->
            for (k in keys) if (q.startsWith(k) && k.length > prefix.length) { pb = i; prefix = k }
        }
        // Something must remain after the prefix; a query that equals a brand key is searched
        // whole across the catalog.
        val hits = if (pb >= 0 && prefix.length < q.length) {
            val rest = q.substring(prefix.length)
            // 首个原词恰为品牌前缀时，其余原词作为残片的分词；否则残片整体为一词
            val restToks = if (rawToks.isNotEmpty() && norm(rawToks[0]) == prefix)
                rawToks.drop(1).map { norm(it) }.filter { it.isNotEmpty() }
            else listOf(rest)
            // When the remainder has hits, only exact or prefix (level ≤ 1) whole-query hits from
            // the whole catalog are added to them.
            val part = matchModels(index, rest, restToks, pb, true)
            // 残片在品牌内有命中时，再掺入整串的全等/前缀命中；否则整串全量搜索
            if (part.isNotEmpty()) part + matchModels(index, q, toks, null, false).filter { it.level <= 1 }
            else matchModels(index, q, toks, null, false)
        } else matchModels(index, q, toks, null, false)
        // If a model is hit both through the remainder and through the whole query, order keeps
        // the lower score.
        return order(index, hits, LIMIT)
    }

    /** 锁定品牌内的关键词筛选。空查询或品牌不在索引里时返回空列表；结果不截断 */
    fun searchInBrand(index: Index, brand: CatalogBrand, query: String): List<ModelHit> {
        // Brands are matched by key, so another instance with the same key is accepted.
        val bi = index.brands.indexOfFirst { it.key == brand.key }
        if (bi < 0) return emptyList()
        val toks = tokens(query)
        if (toks.isEmpty()) return emptyList()
        // split is false here and no limit is applied.
        return order(index, matchModels(index, toks.joinToString(""), toks, bi, false), null)
    }

    /** 命中结果封顶——先排序再截，保证留下的是最相关的 */
    const val LIMIT = 20

    /** 按空白（含全角空格）拆出原词，不做归一 */
    private fun rawWords(query: String) = buildList {
        val sb = StringBuilder()
        var i = 0
        while (i < query.length) {
            val cp = query.codePointAt(i)
            i += Character.charCount(cp)
            // Same splitting as tokens, but the words stay unnormalized, so searchModels can
            // compare the first word with the brand prefix.
            if (cp == 0x3000 || Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                if (sb.isNotEmpty()) { add(sb.toString()); sb.clear() }
            } else sb.appendCodePoint(cp)
        }
        if (sb.isNotEmpty()) add(sb.toString())
    }

    /** 匹配精度：0 全等，1 前缀，2 子串，3 多词全部包含；不命中为 null */
    private fun level(name: String, joined: String, toks: List<String>): Int? = when {
        name.isEmpty() -> null
        name == joined -> 0
        name.startsWith(joined) -> 1
        name.contains(joined) -> 2
        // Level 3 needs at least two words, each found anywhere in the name; for
        // "modelyperformance" with ["model","perf"], "modelperf" is not a substring, but both
        // words are contained.
        toks.size > 1 && toks.all { name.contains(it) } -> 3
        else -> null
    }

    private fun matchModels(index: Index, q: String, toks: List<String>, onlyBrand: Int?, split: Boolean): List<Hit> {
        if (q.isEmpty()) return emptyList()   // 空查询不返回全量
        val hits = mutableListOf<Hit>()
        for (e in index.entries) {
            if (onlyBrand != null && e.brandIndex != onlyBrand) continue
            var ml: Int? = null; var ma: Int? = null; var alias: String? = null
            for (n in e.names) {
                val lv = level(n.norm, q, toks) ?: continue
                // Primary names keep their lowest level.
                if (!n.alias) ml = ml?.let { minOf(it, lv) } ?: lv
                else if (ma?.let { lv < it || (lv == it && n.raw.length > (alias?.length ?: Int.MAX_VALUE)) } != false) {
                    // An alias is taken when none is stored, when its level is lower, or when the
                    // level ties and its raw text is longer than the stored one.
                    ma = lv; alias = n.raw
                }
            }
            if (ml == null && ma == null) continue
            val tier = if (ml == null) ma!! else if (ma != null) minOf(ml, ma) else ml
            // aliasOnly is false only when a primary name matched at least as well as every alias;
            // for ml=2 and ma=1, tier is 1, aliasOnly is true and alias is null.
            hits += Hit(e, tier, aliasOnly = !(ml != null && (ma == null || ma >= ml)), split, alias.takeIf { ml == null })
        }
        return hits
    }

    private fun order(index: Index, hits: List<Hit>, limit: Int?): List<ModelHit> {
        // 去重（同型号保留 score 更小的命中）；排序：按各品牌最佳 score 分组（同品牌结果相邻），
        // 组内 score 更优在前，同 score 按目录顺序
        val dedup = hits.groupBy { it.entry.order }.map { (_, g) -> g.minBy { it.score } }
        val brandScore = HashMap<Int, Int>()
        for (h in dedup) brandScore[h.entry.brandIndex] = minOf(brandScore[h.entry.brandIndex] ?: Int.MAX_VALUE, h.score)
        // Sorting by the brand's best score, then by brandIndex, keeps each brand's hits together;
        // if brand A's best is 0 and brand B's is 1, all of A's hits, even ones scoring 8, come
        // before any of B's.
        val sorted = dedup.sortedWith(compareBy({ brandScore[it.entry.brandIndex]!! }, { it.entry.brandIndex }, { it.score }, { it.entry.order }))
        // Capping after sorting keeps the highest-ranked hits.
        val capped = if (limit != null) sorted.take(limit) else sorted
        return capped.map { h ->
            ModelHit(index.brands[h.entry.brandIndex], h.entry.category, h.entry.model, h.alias)
        }
    }

    /** 品牌名→品牌：精确 name → 忽略大小写的 nameEn → 别名归一后相等 →
     *  最长品牌名前缀 → 最长英文名前缀（忽略大小写），仍无 → null */
    fun matchBrand(brands: List<CatalogBrand>, raw: String): CatalogBrand? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        // The exact name comparison is case-sensitive and uses the trimmed input.
        brands.firstOrNull { it.name == t }?.let { return it }
        brands.firstOrNull { it.nameEn.isNotEmpty() && it.nameEn.equals(t, true) }?.let { return it }
        // 别名归一后与输入相等
        val tn = norm(t)
        // Both sides are normalized, so differences in case, spacing and separators are ignored.
        brands.firstOrNull { b -> b.akaNames.any { norm(it) == tn } }?.let { return it }
        // Input that starts with a brand name followed by extra text matches the longest such
        // name; on equal lengths the first brand wins.
        brands.filter { it.name.isNotEmpty() && t.startsWith(it.name) }.maxByOrNull { it.name.length }?.let { return it }
        return brands.filter { it.nameEn.isNotEmpty() && t.startsWith(it.nameEn, true) }.maxByOrNull { it.nameEn.length }
    }

    /** 在品牌内精确认一个车型名(原文或别名归一) → (model, category) | null */
    fun matchModel(brand: CatalogBrand, raw: String): Pair<String, String>? {
        val n = norm(raw)
        if (n.isEmpty()) return null
        for (c in brand.categories) for (m in c.models) {
            // The first match in category and model order is returned, so a name that appears in
            // two categories resolves to the earlier one.
            if (norm(m) == n || brand.aliasesOf(m).any { norm(it) == n })
                return m to c.name
        }
        return null
    }
}
