package cn.galnevia.app.ui.clubs

// Default content type for list items: every item shares the same (null) type.
private val ClubSearchNoContentType: (Any?) -> Nothing? = { null }
