/*
 * Holds the shared avatar backend, an AvatarHttp until another AvatarApi is assigned.
 */
package cn.galnevia.app.data

object AvatarBackend {
    var api: AvatarApi = AvatarHttp()
}
