@file:JvmName("IntercomCredentialSourceKt")

package cn.galnevia.app.rally.intercom

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Empty JSON object request body.
internal fun emptyJsonBody(): RequestBody = "{}".toRequestBody("application/json".toMediaType())
