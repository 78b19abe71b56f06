package cn.galnevia.app.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each val is built once, on first use of this object, so every caller shares one lambda instance
 * instead of getting a new one on each recomposition.
 */
object ComposableSingletonsMapScreen {
    /**
     * No receiver, so this can serve as plain composable content wherever no scope is needed.
     */
    internal val lambda1 =
        @Composable
        { mapScreenLambda1() }


    /**
     * RowScope lambdas pass their receiver on as this, so the called function can use row-only
     * modifiers; they can only be invoked inside a RowScope.
     */
    internal val lambda2: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda2(this) }


    internal val lambda3 =
        @Composable
        { mapScreenLambda3() }


    internal val lambda4: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda4(this) }


    internal val lambda5: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda5(this) }


    internal val lambda6 =
        @Composable
        { mapScreenLambda6() }


    internal val lambda7 =
        @Composable
        { mapScreenLambda7() }


    internal val lambda8: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda8(this) }


    internal val lambda9: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda9(this) }


    internal val lambda10: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda10(this) }


    internal val lambda11: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda11(this) }


    internal val lambda12: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda12(this) }


    internal val lambda13: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda13(this) }


    internal val lambda14: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda14(this) }


    internal val lambda15 =
        @Composable
        { mapScreenLambda15() }


    internal val lambda16 =
        @Composable
        { mapScreenLambda16() }


    internal val lambda17 =
        @Composable
        { mapScreenLambda17() }


    internal val lambda18 =
        @Composable
        { mapScreenLambda18() }


    internal val lambda19 =
        @Composable
        { mapScreenLambda19() }


    internal val lambda20: @Composable RowScope.() -> Unit =
        @Composable
        { mapScreenLambda20(this) }


    internal val lambda21 =
        @Composable
        { mapScreenLambda21() }


    internal val lambda22 =
        @Composable
        { mapScreenLambda22() }
}
