package cn.galnevia.app.ui.clubs

import cn.galnevia.app.data.ClubMember

// Reads the member at the index; all member rows share the default (null) content type.
internal class MemberContentType(
    private val items: List<ClubMember>
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws here, the same as the row content lookup.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
