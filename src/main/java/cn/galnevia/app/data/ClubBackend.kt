/*
 * Holds the replaceable ClubApi, ClubHttp by default, for callers to use.
 */
package cn.galnevia.app.data

/** 社团后端接口的当前实现，可替换。 */
object ClubBackend {
    var api: ClubApi = ClubHttp()
}
