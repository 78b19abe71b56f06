package cn.galnevia.app.data

/** 车队入队限定的品牌:id 与名称。 */
data class ClubBrandRef(val id: String, val name: String)
