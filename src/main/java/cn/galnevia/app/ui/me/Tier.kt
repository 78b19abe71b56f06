package cn.galnevia.app.ui.me

/** 档位: id、名称、价格、周期、副文案, 以及可选的角标与说明小字 */
internal data class Tier(
  val id: String,
  val name: String,
  val price: String,
  val period: String,
  val sub: String,
  val badge: String? = null,      // 角标文字, null 无
  val recommended: Boolean = false,
  val isSubscription: Boolean = true,
  val disclosure: String? = null, // 说明小字, null 无
)
