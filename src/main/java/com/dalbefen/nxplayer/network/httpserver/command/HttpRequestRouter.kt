/*
 * Serves the HTTP server's HttpFileProvider calls by routing each one to one of four handlers.
 * Page requests go to a responder picked by whether the "billing.castandsharingextension" package
 * is allowed. Commands go to an HttpCommandHandler whose callback resolves stream names through
 * the same ShareHandler that answers file-path lookups. start and stop register and remove the
 * preference listener that swaps the page responder when billing keys change. openStream reads
 * content URIs, plain files or media-store entries.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.media.MediaUtils
import app.media.PackageFilters
import app.media.PrefUtils
import app.media.TimeUtils
import app.media2.MediaDatabaseProxy
import com.dalbefen.nxplayer.network.httpserver.HttpFileProvider
import com.dalbefen.nxplayer.network.httpserver.HttpServerContract
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class HttpRequestRouter(
    private val mediaRepository: MediaDatabaseProxy,
    private val view: HttpServerContract,
    private val context: Context
) : HttpFileProvider, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A var because onSharedPreferenceChanged replaces it; both choices use the same allowance
     * test.
     */
    private var responder: CommandResponder
    private val mediaHandler: ShareHandler = ShareHandler(mediaRepository, context)
    private val commandHandler: HttpCommandHandler = HttpCommandHandler(context)
    private val fileFinder: ResourceHandler = ResourceHandler(mediaRepository, context)

    init {
        responder = if (PackageFilters.isAllowedPackage(context, "billing.castandsharingextension"))
            HttpPageHandler(mediaRepository, context)
        else HtmlPageRenderer(mediaRepository, context)

        view.attach(this)

        // Lets stream commands resolve shared categories through mediaHandler.
        commandHandler.setCallback(object : HttpCommandHandler.CommandCallback {
            override fun canHandle(command: String): Boolean {
                return mediaHandler.isSupportedCommand(command)
            }

            override fun resolve(command: String): CategoryDescriptor {
                return mediaHandler.resolveCommand(command)
            }
        })
    }

    override fun refresh() {
        // no-op
    }

    override fun isAudio(uri: String): Boolean = mediaHandler.isSupportedCommand(uri)

    override fun isVideo(uri: String): Boolean = fileFinder.canHandle(uri)

    override fun isImage(uri: String): Boolean = commandHandler.isCommand(uri)

    /**
     * The !! throws if the current responder returns null for "/" or for a page URI.
     */
    override val home: String get() = responder.respond("/")!!

    override fun getPageContent(uri: String): String = responder.respond(uri)!!

    override fun runCommand(uri: String): String = commandHandler.respond(uri)

    override fun getFilePath(uri: String): String? = mediaHandler.respond(uri)

    /**
     * Looks the path up as a media title. Returns false when no media matches or its type is not
     * enabled for sharing.
     */
    override fun isShared(path: String): Boolean =
        mediaRepository.findMediaByTitle(path)?.let { mediaHandler.isTypeEnabled(it.getType()) } ?: false

    override fun getResourcePath(uri: String): String? = fileFinder.respond(uri)

    /**
     * Content URIs go straight to the resolver. Other URIs are turned into a path and opened as a
     * file if readable. An existing but unreadable file is reopened through its media-store URI
     * when isScopedStorage holds.
     */
    override fun openStream(uriString: String): InputStream? {
        val uri = Uri.parse(uriString)
        if (MediaUtils.isContentUri(uri)) {
            return context.contentResolver.openInputStream(uri)
        }
        val path = MediaUtils.uriToPath(uri)
        val file = File(path)
        if (MediaUtils.existsSafe(file)) {
            if (MediaUtils.canReadSafe(file)) {
                return FileInputStream(file)
            }
            if (TimeUtils.isScopedStorage()) {
                return mediaRepository.findMediaByPath(path)?.let {
                    context.contentResolver.openInputStream(it.getUri())
                }
            }
        }
        // Reached for missing files, and for unreadable ones outside scoped storage.
        return null
    }

    override fun start() {
        // Must be paired with stop so the listener is removed.
        PrefUtils.registerListener(context, this)
    }

    override fun stop() {
        PrefUtils.unregisterListener(context, this)
    }

    // Listen for billing changes in prefs
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the two billing keys trigger re-evaluation; all other preference changes are
        // ignored.
        if (key == "billing.castandsharingextension" || key == "billing.castandsharingextension.fst") {
            responder = if (PackageFilters.isAllowedPackage(context, "billing.castandsharingextension")) {
                HttpPageHandler(mediaRepository, context)
            } else {
                HtmlPageRenderer(mediaRepository, context)
            }
        }
    }
}
