package cn.galnevia.app.data

/** 坐标所在的省、市、区县三级行政区名称。 */
data class RegeoNames(val province: String, val city: String, val district: String)
