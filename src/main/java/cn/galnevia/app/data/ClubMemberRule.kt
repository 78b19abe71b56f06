/*
 * Recognises the membership-required error; a null status never matches.
 */
package cn.galnevia.app.data

object ClubMemberRule {
    const val CODE = "member_required"

    /// HTTP 403 且错误码是 member_required 才算
    fun required(status: Int?, code: String): Boolean =
        status == 403 && code == CODE
}
