/*
 * Receives IntercomEngine callbacks covering own join and connection changes, remote users and
 * their audio, volume levels, errors, token expiry and renewal requests, uid-to-account mapping
 * and audio route text.
 */
package cn.galnevia.app.rally.intercom

interface IntercomEngineSink {
    fun engineJoined(uid: Long)
    fun engineConnection(conn: IntercomConn, reason: IntercomConnReason)
    fun engineVolumes(volumes: List<IntercomVolume>)
    fun engineRemoteJoined(uid: Long)
    fun engineRemoteLeft(uid: Long)
    fun engineRemoteAudio(uid: Long, state: IntercomRemoteAudio)
    fun engineError(code: Int)
    fun engineTokenWillExpire()
    fun engineRequestToken()
    fun engineAccount(uid: Long, account: String)
    fun engineRoute(text: String)
}
