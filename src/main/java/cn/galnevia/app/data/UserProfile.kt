/*
 * Serializable user profile where only the nickname is required; gender, bio and vehicles fall
 * back to defaults when omitted.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val nickname: String,
    val gender: Gender = Gender.unspecified,
    val bio: String = "",
    val vehicles: List<Vehicle> = emptyList(),
) {
    companion object {
        /**
         * Sample profile with a single vehicle, built once and shared by every access.
         */
        val Default = UserProfile(
            nickname = "示例车手_01",
            gender = Gender.unspecified,
            bio = "浙西摩友",
            vehicles = listOf(
                Vehicle(brand = "宝马", category = "仿赛", model = "S 1000 RR", brandKey = "bmw"),
            ),
        )
    }
}
