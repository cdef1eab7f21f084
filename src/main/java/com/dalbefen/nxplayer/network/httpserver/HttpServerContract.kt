/*
 * Marks the HTTP server as accepting an attached HttpFileProvider.
 */
package com.dalbefen.nxplayer.network.httpserver

import app.base.Attachable

interface HttpServerContract : Attachable<HttpFileProvider>
