/*
 * Declares the contract for turning a request path into response text.
 */
package com.dalbefen.nxplayer.network.httpserver.command

interface CommandResponder {

    fun respond(command: String): String?
}
