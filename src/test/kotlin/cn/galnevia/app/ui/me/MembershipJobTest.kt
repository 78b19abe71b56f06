/*
 * Checks that each membership surface refuses without granting anything. Each test signs in a
 * fresh user, opens a page and waits for the refusing text. Where checked, MembershipStore.isPaid
 * stays false and Pay.orders holds no yearly order for the account.
 */
package cn.galnevia.app.ui.me

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.data.MembershipStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Pay

/** B1–B4 against the stand-in billing: nothing gets paid, no code redeems, no trial opens. */
@RunWith(AndroidJUnit4::class)
class MembershipJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The page gets MembershipStore's membership and isPaid as they are when composed.
     */
    private fun membershipPage() = MeJobHost.show {
        MembershipScreen(MembershipStore.membership, MembershipStore.isPaid, onBack = {})
    }

    @Test fun buyingWithWeChatPayEndsUnpaid() {
        MeJobHost.login("13900000701")
        membershipPage()
        rule.waitUntil(5_000) { shows("年度会员") }
        // One clickable node must carry both the WeChat Pay label and the ¥128 price, so the
        // matchers are joined with and.
        rule.onNode(hasText("微信支付", substring = true) and hasText("¥128", substring = true) and hasClickAction())
            .performScrollTo().performClick()
        rule.waitUntil(5_000) { shows("没有检测到微信") }
        assertFalse(MembershipStore.isPaid)
        // Passes when no order exists at all or none is a yearly order of this account.
        assertTrue(Pay.orders.isEmpty() || Pay.orders.values.none { it.product == "yearly" && it.userId == cn.galnevia.app.data.ProfileStore.accountId })
    }

    @Test fun upgradeChipOpensTheMembershipCentre() {
        MeJobHost.login("13900000705")
        MeJobHost.show { MeNav() }
        // MeNav shows the Me home, whose 升级 chip must lead to the membership centre.
        rule.onNode(hasText("升级") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntil(5_000) { shows("会员中心") }
    }

    @Test fun anUnknownRedeemCodeIsRefused() {
        MeJobHost.login("13900000702")
        membershipPage()
        rule.onNodeWithText("使用兑换码").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("WT-ABCD-EFGH-JK23")
        // A code unknown to the server must be refused with the invalid-or-used message.
        rule.onNode(hasText("兑换") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { shows("兑换码无效或已被使用") }
        assertFalse(MembershipStore.isPaid)
    }

    @Test fun giftCodesAreForLifetimeMembersOnly() {
        MeJobHost.login("13900000703")
        MeJobHost.show { GiftCodesScreen(onBack = {}) }
        // A signed-in user without lifetime membership sees why there are no gift codes.
        rule.waitUntil(5_000) { shows("只有购买永久会员才有赠送码") }
    }

    @Test fun lockedOfflineMapsOfferTheTrialThenTheMembershipPage() {
        MeJobHost.login("13900000704")
        var openedMembership = false
        MeJobHost.show { OfflineMapScreen(onBack = {}, onOpenMembership = { openedMembership = true }) }
        // Without membership the offline page offers 开通会员, which opens a paywall naming the
        // feature; 查看会员 then calls onOpenMembership.
        rule.onNode(hasText("开通会员") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { shows("「离线地图」是会员功能") }
        rule.onNode(hasText("查看会员") and hasClickAction()).performClick()
        rule.waitUntil(3_000) { openedMembership }
        assertFalse(MembershipStore.isPaid)
    }
}
