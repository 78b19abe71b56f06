/*
 * Tests two payment rules that need no Android or network: how PayCatalogs.choice picks a channel
 * from the two per-channel catalogs and a preferred channel, and how alipayVerdict turns a result
 * status string into a write-back action. The fixtures are PayProductsResp values, and the cases
 * vary readiness and channel flags with copy.
 */
package cn.galnevia.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppPayRulesTest {

    /**
     * Only the WECHAT catalog carries the channel flags, and the cases below vary them. With flags
     * present, ALIPAY is offered only while its own catalog is also ready.
     */
    private val wechat = PayProductsResp("wechat", channelReady = true, channels = PayChannelFlags(wechat = true, alipay = true))
    private val alipay = PayProductsResp("alipay", channelReady = true)

    @Test
    fun channelChoiceHonoursThePreferredChannelOnlyWhileItIsUsable() {
        // Both channels are usable, so the preferred ALIPAY wins and its own catalog is returned.
        // Two channels on offer means the picker shows.
        val both = PayCatalogs(wechat, alipay).choice(PayChannel.ALIPAY)
        assertEquals(listOf(PayChannel.WECHAT, PayChannel.ALIPAY), both.channels)
        assertEquals(PayChannel.ALIPAY, both.channel)
        assertSame(alipay, both.catalog)
        assertTrue(both.showPicker)

        // Alipay flagged on but its catalog not ready: falls back to WeChat, nothing to pick.
        val aliDown = PayCatalogs(wechat, alipay.copy(channelReady = false)).choice(PayChannel.ALIPAY)
        assertEquals(PayChannel.WECHAT, aliDown.channel)
        assertSame(wechat, aliDown.catalog)
        assertFalse(aliDown.showPicker)

        // Without flags WeChat follows its own readiness and Alipay is never offered.
        val noFlags = PayCatalogs(wechat.copy(channels = null), alipay).choice(PayChannel.ALIPAY)
        assertEquals(listOf(PayChannel.WECHAT), noFlags.channels)

        // Neither channel is usable: no channel is chosen and the list is empty, rather than
        // falling back to a default.
        val none = PayCatalogs(wechat.copy(channelReady = false, channels = null), null).choice(PayChannel.WECHAT)
        assertNull(none.channel)
        assertTrue(none.channels.isEmpty())
    }

    @Test
    fun alipayResultStatusMapsToTheWriteBackAction() {
        // 9000, 8000 and 6004 all settle, and the spaces around 8000 are trimmed. 6001 is a
        // cancel, 6002 a network error and 5000 is ignored. 4000 and null both count as failed.
        assertEquals(AlipayVerdict.Settle, alipayVerdict("9000"))
        assertEquals(AlipayVerdict.Settle, alipayVerdict(" 8000 "))
        assertEquals(AlipayVerdict.Settle, alipayVerdict("6004"))
        assertEquals(AlipayVerdict.Cancelled, alipayVerdict("6001"))
        assertEquals(AlipayVerdict.NetworkError, alipayVerdict("6002"))
        assertEquals(AlipayVerdict.Ignore, alipayVerdict("5000"))
        assertEquals(AlipayVerdict.Failed, alipayVerdict("4000"))
        assertEquals(AlipayVerdict.Failed, alipayVerdict(null))
    }
}
