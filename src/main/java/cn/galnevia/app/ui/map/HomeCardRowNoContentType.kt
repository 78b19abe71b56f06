/*
 * Default contentType that returns null for every card, giving all cards one type.
 */
package cn.galnevia.app.ui.map

// 默认不区分 contentType。
internal data object HomeCardRowNoContentType : (HomeCardModel) -> Any? {
    override fun invoke(item: HomeCardModel): Any? = null
}
