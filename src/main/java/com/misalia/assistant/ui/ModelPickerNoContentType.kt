/*
 * A content type function that returns null for every item it is given.
 */
package com.misalia.assistant.ui

internal object ModelPickerNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
