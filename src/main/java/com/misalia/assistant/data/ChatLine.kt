/*
 * A chat message flagged by whether the user sent it, timestamped at construction by default.
 */
package com.misalia.assistant.data

data class ChatLine(val fromUser: Boolean, val text: String, val time: Long = System.currentTimeMillis())
