package cn.galnevia.app.rally.intercom

/** 探针入会凭据。 */
internal class ProbeCreds(val appId: String, val token: String, val channel: String, val account: String)
