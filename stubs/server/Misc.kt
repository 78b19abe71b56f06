/*
 * Stand-in for the GalneVia backend's plain calls: app config (v1/config), image uploads
 * (v1/uploads/image and the files they serve), crash reports (v1/diag/crash), diagnostic events
 * (v1/diag/events), feedback, appeals,
 * the debug write probe.
 */
package stubs.server

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class UploadedImage(val id: String, val userId: String, val kind: String, val bytes: ByteArray, val width: Int, val height: Int) {
    val url: String get() = "${StubServer.baseUrl ?: "/"}uploads/$id.jpg"
}

object Uploads {
    val images = linkedMapOf<String, UploadedImage>()

    /** The parts of a multipart/form-data body: name -> bytes. */
    fun parts(contentType: String?, body: ByteArray): Map<String, ByteArray> {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(400, "bad_request", "不是 multipart 请求")
        val text = String(body, Charsets.ISO_8859_1) // byte-for-byte, so offsets match
        val out = linkedMapOf<String, ByteArray>()
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            out[name] = data.toByteArray(Charsets.ISO_8859_1)
        }
        return out
    }
}

fun Router.miscCalls() {
    get("v1/config", Auth.NONE) { _ ->
        j(
            "minVersionAndroid" to "", "notice" to "", "smsLogin" to true, "naviTeamPins" to true,
            "rallyVoice" to true, "clubsEnabled" to true, "redeemCodes" to true, "cruiseOffered" to true,
            "tamperBlock" to false, "alongBenefits" to listOf("沿途加油站"), *Db.configForTest.toList().toTypedArray(),
        )
    }

    post("v1/uploads/image") { r ->
        val parts = Uploads.parts(r.header("Content-Type"), r.bytes)
        val kind = parts["kind"]?.toString(Charsets.UTF_8)?.trim().orEmpty()
        val file = parts["file"] ?: throw ApiError(400, "bad_request", "缺少图片")
        if (kind !in setOf("club_badge", "club_qr", "route_cover", "avatar")) throw ApiError(400, "bad_request", "未知图片用途")
        if (kind != "avatar" && kind != "club_badge") needPhone(r.user)
        val img = runCatching { ImageIO.read(ByteArrayInputStream(file)) }.getOrNull()
            ?: throw ApiError(422, "image_rejected", "图片无法识别,请换一张")
        val up = UploadedImage("img" + Db.nextId(), r.user.id, kind, file, img.width, img.height)
        Uploads.images[up.id] = up
        j("id" to up.id, "url" to up.url, "width" to up.width, "height" to up.height)
    }

    get("uploads/{file}", Auth.NONE) { r ->
        val img = Uploads.images[r.p("file").substringBefore('.')] ?: throw notFound("图片")
        Reply(200, img.bytes, "image/jpeg")
    }

    post("v1/diag/crash", Auth.NONE) { r ->
        runCatching { kotlinx.serialization.json.Json.parseToJsonElement(r.text) }.getOrNull()
            ?: throw ApiError(400, "bad_request", "崩溃报告格式不对")
        Db.crashes += r.text
        StubServer.log("crash report received (${r.bytes.size} bytes)")
        OK
    }

    post("v1/diag/events", Auth.OPTIONAL) { r ->
        if (r.json["events"] !is kotlinx.serialization.json.JsonArray) throw ApiError(400, "bad_request", "诊断事件格式不对")
        Db.diagEvents += r.json
        OK
    }

    post("v1/feedback", Auth.OPTIONAL) { r ->
        if (r.s("text").isNullOrBlank()) throw ApiError(400, "bad_text", "请写下你的意见")
        Db.feedback += r.json
        OK
    }

    post("v1/me/appeal") { r ->
        val t = r.s("text")?.trim().orEmpty()
        if (t.isEmpty()) throw ApiError(400, "bad_text", "请写下申诉内容")
        val id = Db.nextId()
        Db.feedback += j("appealId" to id, "userId" to r.user.id, "text" to t)
        j("ok" to true, "id" to id)
    }

    post("v1/debug/probe-write") { r -> Db.feedback += j("probe" to r.user.id, "at" to now()); OK }
}
