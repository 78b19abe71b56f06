/*
 * Singleton function object that gives every lazy-list item a null content type.
 */
package cn.galnevia.app.ui.clubs

// 懒加载列表缺省的 contentType：任意项都返回 null。
object ClubCityDefaultContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
