package cn.galnevia.app.ui.onboarding

/** Routing for links tapped inside the bundled policy pages. */
object PolicyLinks {

    /**
     * Decide what a policy link should do. Anything that isn't a policy link, http(s), or mailto
     * is [Route.Ignore].
     */
    fun route(url: String): Route {
        if (url.startsWith(POLICY_DIR)) {
            return docOf(url)?.let { Route.InWindow }
                ?: Route.Browser(SITE + url.removePrefix(POLICY_DIR)) // sibling asset (site home) → live site
        }
        // With no colon the scheme is "", so scheme-less links are ignored. Lowercasing lets
        // "HTTPS:" match too.
        return when (url.substringBefore(':', "").lowercase()) {
            "https", "http" -> Route.Browser(url)
            "mailto" -> Route.Mail(url)
            else -> Route.Ignore
        }
    }

    /** A bundled policy doc for [url], or null if it isn't one of the known assets. */
    fun docOf(url: String?): PolicyDoc? {
        if (url == null || !url.startsWith(POLICY_DIR)) return null
        // Cut the fragment, then the query, so "a.html?x#y" becomes "a.html" and still matches its
        // asset.
        val name = url.removePrefix(POLICY_DIR).substringBefore('#').substringBefore('?')
        return PolicyDoc.entries.find { it.asset == "policy/$name" }
    }

    /** Where a tapped link goes. */
    sealed interface Route {
        /** Stay in the in-app window (a bundled policy/ page). */
        data object InWindow : Route

        /** Hand off to the system browser. */
        data class Browser(val url: String) : Route

        /** Hand off to a mail client (mailto:). */
        data class Mail(val url: String) : Route

        /** Not a link we route (javascript:, tel:, intent:, …) — ignore. */
        data object Ignore : Route
    }

    /** Bundled-asset root. */
    const val ASSET_ROOT = "file:///android_asset/"

    /** Site root that non-bundled policy pages are sent to. */
    const val SITE = "https://trailapp.example/"

    private const val POLICY_DIR = "file:///android_asset/policy/"
}
