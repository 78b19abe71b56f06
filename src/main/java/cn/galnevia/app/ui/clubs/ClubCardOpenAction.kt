/*
 * Invoking it passes the stored card to the stored open callback.
 */
package cn.galnevia.app.ui.clubs

import cn.galnevia.app.data.ClubCard

private class ClubCardOpenAction(
    private val onOpen: (ClubCard) -> Unit,
    private val card: ClubCard,
) : () -> Unit {
    override fun invoke() = onOpen(card)
}
