package cn.galnevia.app.rally.intercom

/** The intercom join credential. NEVER log the token. */
data class IntercomCredential(
    val appId: String,
    val channel: String,
    val account: String,
    val token: String,
    val ttl: Double,
    /** Personal self-hear echo-test channel; null when absent. */
    val echoChannel: String? = null,
    val echoToken: String? = null,
) {
    /**
     * Missing fields arrive as empty strings, so any empty one blocks a join; echo fields go
     * unchecked.
     */
    val isJoinable: Boolean get() = appId.isNotEmpty() && channel.isNotEmpty() &&
            account.isNotEmpty() && token.isNotEmpty()
}
