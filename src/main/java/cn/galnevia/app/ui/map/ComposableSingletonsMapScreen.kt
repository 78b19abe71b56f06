/*
 * Keeps the map screen's composable lambdas as fields of one object, so each lambda is built once
 * and the same instance is handed out on every use. Each lambda only forwards to a mapScreen
 * function. Those typed with a RowScope receiver pass that scope on as an argument, so they can
 * fill row-content slots such as button bodies.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsMapScreen {
    /**
     * Declared with no type, so it is inferred as a composable lambda with no receiver and no
     * parameters; the other untyped fields here work the same way.
     */
    internal val searchIcon =
        @Composable
        { mapScreenSearchIcon() }


    /**
     * The declared RowScope receiver type is what makes `this` inside the braces the row scope.
     * Without it, `this` would resolve to the enclosing object and the call could not receive a
     * RowScope.
     */
    internal val whereToHint: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenWhereToHint(this) }


    internal val navigateIcon =
        @Composable
        { mapScreenNavigateIcon() }


    internal val enableLocationLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenEnableLocationLabel(this) }


    internal val retryLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenRetryLabel(this) }


    internal val emptyLocationOff =
        @Composable
        { mapScreenEmptyLocationOff() }


    internal val emptyLocatingStalled =
        @Composable
        { mapScreenEmptyLocatingStalled() }


    internal val goDiscoverLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenGoDiscoverLabel(this) }


    internal val createOwnLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenCreateOwnLabel(this) }


    internal val goLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenGoLabel(this) }


    internal val wanderLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenWanderLabel(this) }


    internal val pickUseLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenPickUseLabel(this) }


    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenCancelLabel(this) }


    internal val backToMeLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenBackToMeLabel(this) }


    internal val emptyLoadFailed =
        @Composable
        { mapScreenEmptyLoadFailed() }


    internal val emptyNoneHere =
        @Composable
        { mapScreenEmptyNoneHere() }


    internal val emptyNoneNearby =
        @Composable
        { mapScreenEmptyNoneNearby() }


    internal val bikeIcon =
        @Composable
        { mapScreenBikeIcon() }


    /**
     * Untyped like the other plain fields, so it suits a slot that expects a parameterless
     * composable rather than row content.
     */
    internal val pickPin =
        @Composable
        { mapScreenPickPin() }


    internal val loginActionLabel: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLoginActionLabel(this) }


    internal val pickSpinner =
        @Composable
        { mapScreenPickSpinner() }


    internal val pickTitle =
        @Composable
        { mapScreenPickTitle() }
}
