package cn.galnevia.app.ui.rally

/** Fixture state for the intercom UI: whether the user counts as logged in. */
object IntercomFixture {
    /**
     * Volatile, so a write on one thread is seen by reads on others.
     */
    @Volatile
    var loggedIn: Boolean = false
}
