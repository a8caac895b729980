package com.renlenia.app.server

/** Error response from the server, carrying the HTTP status and an optional error code. */
class ServerHttpError(
    val status: Int,
    message: String,
    val code: String = "",
) : IllegalStateException(message)
