/*
 * Checks the trip draft's state Saver: the constructor keeps at most three vias, a save and
 * restore keeps the active slot and an equal snapshot, and unreadable saved entries come back as
 * empty points, after which clear() returns the slot to END.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.saveable.SaverScope
import cn.galnevia.app.data.AiPlanPt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The 去哪儿 draft (J7) survives a restore with its slot, at most three vias, and no broken points. */
class TripDraftTest {
    /**
     * A scope whose canBeSaved answers true for anything, so the Saver's save is never refused
     * here.
     */
    private val scope = SaverScope { true }

    @Test fun restoredDraftKeepsSlotAndAtMostThreeVias() {
        val vias = (1..5).map { AiPlanPt(30.0 + it / 100.0, 120.0, "途经$it") }
        // Five vias go in and the draft holds three.
        val d = TripDraft(AiPlanPt(30.0, 120.0, "起点"), vias, AiPlanPt(30.3, 120.3, "终点"), TripSlot.VIA)
        assertEquals(3, d.vias.size)
        val saved = with(TripDraft.Saver) { scope.save(d) }!!
        val back = TripDraft.Saver.restore(saved)!!
        assertEquals(TripSlot.VIA, back.slot)
        assertEquals(d.snapshot(), back.snapshot())
    }

    @Test fun aMalformedSavedEntryRestoresAsEmptyAndClearResetsToTheEnd() {
        // Every entry after END is unparseable or empty, yet restore still returns a draft.
        val back = TripDraft.Saver.restore(listOf("END", "{not json", "[oops", ""))!!
        assertNull(back.start)
        assertEquals(0, back.vias.size)
        assertNull(back.end)
        back.end = AiPlanPt(1.0, 2.0, "x")
        back.slot = TripSlot.START
        // clear() empties the end and moves the slot back to END, even from START.
        back.clear()
        assertEquals(TripSlot.END, back.slot)
        assertNull(back.end)
    }
}
