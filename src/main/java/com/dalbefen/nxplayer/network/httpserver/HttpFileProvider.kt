package com.dalbefen.nxplayer.network.httpserver

import app.base.StartStoppable
import java.io.InputStream

interface HttpFileProvider : StartStoppable {
    /**
     * Method to verify if a path is an audio file
     *
     * @param uri request file path
     * @return true if ok false otherwise
     */
    fun isAudio(uri: String): Boolean

    /**
     * Method to verify if a path is an image file
     *
     * @param uri request file path
     * @return true if ok false otherwise
     */
    fun isImage(uri: String): Boolean

    /**
     * Method to verify if a path is an video file
     *
     * @param uri request file path
     * @return true if ok false otherwise
     */
    fun isVideo(uri: String): Boolean

    /**
     * Method to run a command against a path
     *
     * @param uri request file path
     * @return the command's response content
     */
    fun runCommand(uri: String): String?

    /**
     * Helper function to retrieve home page string
     *
     * @return home page static content
     */
    val home: String

    /**
     * Refresh the provider
     */
    fun refresh()

    /**
     * Retrieve a proper page content based on path
     *
     * @param path file path
     * @return page content
     */
    fun getPageContent(path: String): String?

    /**
     * Retrieve a resource file path from it's uri
     *
     * @param uri request file path
     * @return file path
     */
    fun getResourcePath(uri: String): String?

    /**
     * Retrieve a file path based on uri
     *
     * @param uri request file path
     * @return file path
     */
    fun getFilePath(uri: String): String?

    /**
     * Method to verify if a file path is a library item of a shared media type
     *
     * @param path file path
     * @return true if ok false otherwise
     */
    fun isShared(path: String): Boolean

    /**
     * Open input stream from path
     *
     * @param path file path
     * @return the stream
     */
    fun openStream(path: String): InputStream?
}
