/*
 * Wraps a pick callback and one model id as a no-argument click handler.
 */
package com.misalia.assistant.ui

internal class ModelPickAction(
    private val onPick: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() = onPick(id)
}
