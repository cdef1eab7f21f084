/*
 * Builds complete HTML pages, as strings, for the web interface of the built-in HTTP server.
 * respond picks a page renderer from the request path. Each renderer joins the same shared pieces:
 * a head with the inline stylesheet, the sidebar, a content wrapper, a content table filled from
 * MediaCategoryManager queries, the footer, the body close and the script block. Sharing
 * preferences read through PrefUtils decide which sidebar links appear and whether a table or a
 * "not allowed" heading is shown. The element ids and class names written by the renderers must
 * match those used by the inline CSS and JavaScript, and paths that cannot be resolved give an
 * empty string.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import android.content.Context
import android.text.TextUtils
import android.text.format.Formatter
import app.media2.MediaDatabaseProxy
import app.media.mapping.MediaCategory
import app.media.MediaItem as MediaFile
import app.media.MediaType
import app.media.MediaUtils
import app.media.PackageFilters
import app.media.PrefUtils
import app.media.TimeUtils
import app.media.model.MediaFilter
import app.media.model.MediaItem
import app.playlist.M3uPlaylist
import app.playlist.PlaylistEntry
import app.sorting.CategoryType
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.network.httpserver.ServerConfig
import java.io.File

/**
 * Keeps no per-request state. Each respond call builds a fresh string from string resources,
 * preferences and the repository-backed manager, so repeated requests always reflect the current
 * data and settings.
 */
class HttpPageHandler(repository: MediaDatabaseProxy, mContext: Context) : CommandResponder {
    /**
     * Used for string resources, preference lookups, file-size formatting, package checks and the
     * package name in the footer.
     */
    private val context: Context = mContext
    /**
     * All table data, plus the splitting of request paths into fragments, comes through this
     * manager, which wraps the given repository.
     */
    private val library: MediaCategoryManager = MediaCategoryManager(repository)

    /**
     * Opens the content div that closeContent later closes, so the two must be used as a pair. The
     * inner topspace div is closed at once and only adds spacing. Its id is what handleShowMenu
     * toggles, so on narrow screens the content can move below the sidebar when it turns into a
     * top bar.
     */
    private fun contentOpen(): String {
        var htmlPart: String = "<div class=\"content\">\n " +
                                " <div class=\"topspace\" id=\"idTopspace\">\n" +
                                "  </div>\n"
        return htmlPart
    }

    /**
     * Emits everything from the doctype to the closing head tag. The app_name string resource
     * becomes the page title, and the whole stylesheet is placed inline, so each page carries its
     * own styling.
     */
    private fun htmlHead(): String {
        val appName: String = context.getString(R.string.app_name)
        var htmlPart: String = "<!DOCTYPE html>\n" +
                                "<html>\n" +
                                "<head>\n" +
                                " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                                " <title>$appName</title>\n" +
                                 styleSheet() +
                                 "</head>\n"
        return htmlPart
    }

    /**
     * Every page appends this block after bodyClose. By then all page elements have been parsed,
     * including the overlay players and the popup that the listeners and functions refer to.
     */
    private fun scriptBlock(): String {
        // handleShowMenu flips the responsive class on both idSidebar and idTopspace, so the
        // .sidebar.responsive and .topspace.responsive rules always apply together. handleSearch
        // sends the browser to /search/ followed by the URI-encoded text of the keyword input,
        // which respond routes to renderSearch. showPopup toggles the show class on idPopup, an
        // element that exists only when buildTailInfo adds the promotion popup.
        return "<script>\n" +
                "function handleShowMenu() {\n" +
                "  var x = document.getElementById(\"idSidebar\");\n" +
                "  if (x.className === \"sidebar\") {\n" +
                "    x.className += \" responsive\";\n" +
                "  } else {\n" +
                "    x.className = \"sidebar\";\n" +
                "  }\n" +
                "  var x = document.getElementById(\"idTopspace\");\n" +
                "  if (x.className === \"topspace\") {\n" +
                "    x.className += \" responsive\";\n" +
                "  } else {\n" +
                "    x.className = \"topspace\";\n" +
                "  }\n" +
                "}\n\n" +
                "function handleSearch() {\n" +
                "  var x = document.getElementById(\"keyword\").value;\n" +
                "  window.location=\"/search/\" + encodeURIComponent(x)\n" +
                "}\n\n" +
                "function showPopup() {\n" +
                "  var popup = document.getElementById(\"idPopup\");\n" +
                "  popup.classList.toggle(\"show\");\n" +
                "}\n" +
                 playerScript() +
                "</script>\n"
    }

    /**
     * The selectors here (sidebar, topspace, navbar, dropdown, customers, tailinfo, overlay,
     * popup) match the markup the renderers emit, so renaming one side alone drops that styling.
     * At 700px width or less, the sidebar becomes a fixed top bar, the content loses its 200px
     * left margin and topspace adds 70px. At 550px or less, only the active link and the menu icon
     * stay visible until handleShowMenu adds the responsive class.
     */
    private fun styleSheet(): String {
        var htmlPart: String = "<style>\n" +
                "body {\n" +
                "  margin: 0;\n" +
                "  font-family: Arial, Helvetica, sans-serif;}\n\n" +

                ".sidebar {\n" +
                "  margin: 0;\n" +
                "  padding: 0;\n" +
                "  width: 200px;\n" +
                "  background-color: #3C5F78;\n" +
                "  position: fixed;\n" +
                "  height: 100%;\n" +
                "}\n\n" +

                ".sidebar a {\n" +
                "  display: block;\n" +
                "  color: white;\n" +
                "  padding: 16px;\n" +
                "  font-size: 16px;\n" +
                "  text-decoration: none;\n" +
                "  margin-left: 0px;\n" +
                "}\n\n" +

                ".sidebar a.active {\n" +
                "  color: #FF4081;\n" +
                "}\n\n" +

                ".sidebar a:hover:not(.active) {\n" +
                "  background-color: #4c6f88;\n" +
                "  color: white;\n" +
                "}\n\n" +

                ".sidebar .icon {\n" +
                "  display: none;\n" +
                "}\n\n" +

                ".sidebar img{\n" +
                "  vertical-align:middle;\n" +
                "  width:18px;\n" +
                "  height:18px;\n" +
                "  padding-bottom:2px;\n" +
                "  padding-right:4px;\n" +
                "}\n\n" +

                ".navbar {\n" +
                "  overflow: hidden;\n" +
                "  border:1px solid #d0d0d0;\n" +
                "  background-color: #f0f0f0;\n" +
                "  margin-top:10px;\n" +
                "}\n\n" +

                ".navbar a {\n" +
                "  float: left;\n" +
                "  font-size: 14px;\n" +
                "  color: white;\n" +
                "  text-align: center;\n" +
                "  padding: 12px 12px;\n" +
                "  text-decoration: none;\n" +
                "}\n\n" +

                "div.content {\n" +
                "  margin-left: 200px;\n" +
                "  padding: 1px 16px;\n" +
                "}\n\n" +

                "div.content a {\n" +
                "  text-decoration: none;\n" +
                "}\n\n" +

                "div.content a:hover {\n" +
                "  color: #FF4081;\n" +
                "  text-decoration: underline;\n" +
                "}\n\n" +

                ".dropdown .dropbtn {\n" +
                "  font-size: 14px;\n" +
                "  border: none;\n" +
                "  outline: none;\n" +
                "  color: grey;\n" +
                "  padding: 14px 16px;\n" +
                "  background-color: #f0f0f0;\n" +
                "  font-family: inherit;\n" +
                "  margin: 0;\n" +
                "}\n\n" +

                ".dropdown-content {\n" +
                "  display: none;\n" +
                "  position: absolute;\n" +
                "  background-color: #f9f9f9;\n" +
                "  min-width: 160px;\n" +
                "  box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2);\n" +
                "  z-index: 1;\n" +
                "}\n\n" +

                ".dropdown-content a.active {\n" +
                "  color: #FF4081;\n" +
                "}\n\n" +

                ".dropdown-content a {\n" +
                "  float: none;\n" +
                "  color: black;\n" +
                "  padding: 12px 16px;\n" +
                "  text-decoration: none;\n" +
                "  display: block;\n" +
                "  text-align: left;\n" +
                "}\n\n" +

                ".dropdown-content a:hover {\n" +
                "  background-color: #ddd;\n" +
                "  color: black;\n" +
                "}\n\n" +

                ".dropdown:hover .dropdown-content {\n" +
                "  display: block;\n" +
                "}\n\n" +

                "@media screen and (max-width: 700px) {\n" +
                "  .sidebar {\n" +
                "    width: 100%;\n" +
                "    height: auto;\n" +
                "    position: fixed;\n" +
                "  }\n" +
                "  .sidebar a {\n" +
                "    float: left;\n" +
                "  }\n" +
                "  \n" +

                "  .sidebar a:not(:first-child) {\n" +
                "    padding-left: 6px;\n" +
                "  }  \n" +

                "  \n" +
                "  div.content {margin-left: 0;}\n\n" +

                "  .dropdown {\n" +
                "  float: left;\n" +
                "  overflow: hidden;\n" +
                "  }\n\n" +

                "  .topspace {margin-top:70px;}\n" +
                "}\n\n" +

                "@media screen and (max-width: 550px) {\n\n" +

                "  .sidebar a:not(.active) {\n" +
                "    display: none;\n" +
                "  }\n\n" +

                "  .sidebar a.active {\n" +
                "    padding-left: 16px;\n" +
                "  }\n\n" +

                "  .sidebar a.icon {\n" +
                "    float: right;\n" +
                "    display: block;\n" +
                "  }\n" +
                "}\n\n" +

                "@media screen and (max-width: 550px) {\n" +
                "  .sidebar.responsive {position: fixed;}\n" +
                "  .sidebar.responsive .icon {\n" +
                "    position: absolute;\n" +
                "    right: 0;\n" +
                "    top: 0;\n" +
                "  }\n" +

                "  .sidebar.responsive a {\n" +
                "    float: none;\n" +
                "    display: block;\n" +
                "    text-align: left;\n" +
                "  }\n" +

                "  .sidebar.responsive a {\n" +
                "    padding-left: 16px\n" +
                "  }\n" +

                "  .sidebar.responsive {float: none;}\n" +
                "  .sidebar.responsive {position: relative;}\n" +
                "  .sidebar.responsive {\n" +
                "    display: block;\n" +
                "    width: 100%;\n" +
                "    text-align: left;\n" +
                "  }\n\n" +

                "  .navbar.responsive {\n" +
                "    margin-top:10px;\n" +
                "  }\n\n" +

                "  .topspace.responsive {\n" +
                "    margin-top:10px;\n" +
                "  }\n" +
                "  .dropdown {\n" +
                "  float: left;\n" +
                "  overflow: block;\n" +
                "  }\n" +
                "}\n\n" +

                "#customers {\n" +
                "  table-layout:fixed;\n" +
                "  font-family: \"Trebuchet MS\", Arial, Helvetica, sans-serif;\n" +
                "  border-collapse: collapse;\n" +
                "  margin-top:10px;" +
                "  margin-bottom:10px;" +
                "  width: 100%;\n" +
                "}\n\n" +

                "#customers td, #customers th {\n" +
                "  word-wrap:break-word;\n" +
                "  border: 1px solid #ddd;\n" +
                "  padding: 8px;\n" +
                "}\n\n" +

                "#customers tr:nth-child(even){background-color: #f2f2f2;}\n\n" +

                "#customers tr:hover {background-color: #ddd;}\n\n" +

                "#customers th {\n" +
                "  padding-top: 12px;\n" +
                "  padding-bottom: 12px;\n" +
                "  text-align: left;\n" +
                "  background-color: #555;\n" +
                "  color: white;\n" +
                "}\n\n" +

                "#customers button {\n" +
                "  font-size:15px;\n" +
                "  text-align: center;\n" +
                "  margin-right:8px;\n" +
                "}\n" +

                "#customers img{\n" +
                "  vertical-align:middle;\n" +
                "  width:16px;\n" +
                "  height:16px;\n" +
                "}\n\n" +

                "#tailinfo {\n" +
                "  margin-top:200px\n" +
                "}\n\n" +

                "#tailinfo p{\n" +
                "  font-size:12px;\n" +
                "  text-align:center;\n" +
                "  color:grey\n" +
                "}\n\n" +

                "#tailinfo a:link{\n" +
                "  color:grey;\n" +
                "}\n\n" +

                "#tailinfo a:hover{\n" +
                "  color:#FF4081;\n" +
                "}\n\n" +

                "#overlay {\n" +
                "  position: fixed;\n" +
                "  text-align: center;\n" +
                "  font-size:16px;" +
                "  display: none;\n" +
                "  width: 100%;\n" +
                "  height: 100%;\n" +
                "  top: 0;\n" +
                "  left: 0;\n" +
                "  right: 0;\n" +
                "  bottom: 0;\n" +
                "  background-color: rgba(0,0,0,0.8);\n" +
                "  color: white;\n" +
                "  z-index: 2;\n" +
                "  cursor: pointer;\n" +
                "}\n\n" +

                "#overlay .imageplayer {\n" +
                "  width:80%; \n" +
                "  max-height:85%; \n" +
                "  object-fit: contain; \n" +
                "  background-color:transparent;\n" +
                "}\n\n" +

                ".popup {\n" +
                "  position: relative;\n" +
                "  cursor: pointer;\n" +
                "  -webkit-user-select: none;\n" +
                "  -moz-user-select: none;\n" +
                "  -ms-user-select: none;\n" +
                "  user-select: none;\n" +
                "}\n\n" +

                ".popup .popuptext {\n" +
                "  visibility: hidden;\n" +
                "  width: 60%;\n" +
                "  background-color: #3C5F78;\n" +
                "  color: #fff;\n" +
                "  text-align: center;\n" +
                "  border-radius: 6px;\n" +
                "  padding: 8px 0;\n" +
                "  position: absolute;\n" +
                "  z-index: 1;\n" +
                "  bottom: 125%;\n" +
                "  left: 50%;\n" +
                "  margin-left:-30%;\n" +
                "}\n\n" +

                "/* Popup arrow */\n" +
                ".popup .popuptext::after {\n" +
                "  content: \"\";\n" +
                "  position: absolute;\n" +
                "  top: 100%;\n" +
                "  left: 50%;\n" +
                "  margin-left: -5px;\n" +
                "  border-width: 5px;\n" +
                "  border-style: solid;\n" +
                "  border-color: #555 transparent transparent transparent;\n" +
                "}\n\n" +

                "/* Toggle this class - hide and show the popup */\n" +
                ".popup .show {\n" +
                "  visibility: visible;\n" +
                "  -webkit-animation: fadeIn 1s;\n" +
                "  animation: fadeIn 1s;\n" +
                "}\n\n" +

                "/* Add animation (fade in the popup) */\n" +
                "@-webkit-keyframes fadeIn {\n" +
                "  from {opacity: 0;} \n" +
                "  to {opacity: 1;}\n" +
                "}\n\n" +

                "@keyframes fadeIn {\n" +
                "  from {opacity: 0;}\n" +
                "  to {opacity:1 ;}\n" +
                "}\n" +

                "</style>\n"
        return htmlPart
    }

    /**
     * Produces the media-overlay functions and the page-level listeners. hidePlayer hides the
     * overlay and pauses both the audio and the video element, whichever was in use. The Escape
     * key calls hidePlayer as well. openFullscreen tries the standard request and then each
     * prefixed request, and it tags the image with a fullscreen class. exitFullScreenHandler
     * removes that class once none of the prefixed fullscreen flags on document is set.
     */
    private fun playerScript(): String {
        // showPlayer makes the overlay visible and shows exactly one player element: the image for
        // "image", the audio for "audio", and the video for any other type value. It hides the
        // other two. The audio and video elements are reloaded after their src changes, while the
        // image only gets a new src. The title is inserted through innerHTML.
        return "function showPlayer(url, title, type) {\n" +
                "  var container = document.getElementById(\"idPlayerContainer\")  \n" +
                "  document.getElementById(\"overlay\").style.display = \"block\";\n" +
                "  \n" +
                "  if (type === \"image\") {\n" +
                "    var curPlayer = document.getElementById(\"idImagePlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n" +
                "    curPlayer.src=url;\n" +
                "  } else if (type === \"audio\") {\n" +
                "    var curPlayer = document.getElementById(\"idAudioPlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n" +
                "    curPlayer.src=url;\n" +
                "    curPlayer.load();\n" +
                "  } else {\n" +
                "    var curPlayer = document.getElementById(\"idVideoPlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n" +
                "    curPlayer.src=url;\n" +
                "    curPlayer.load();\n" +
                "  }\n" +
                "  \n" +
                "  var myTitle = document.getElementById(\"idTitle\"); \n" +
                "  myTitle.innerHTML = title;\n" +
                "}\n\n" +

                "function hidePlayer() {\n" +
                "  document.getElementById(\"overlay\").style.display = \"none\";\n" +
                "  curPlayer = document.getElementById(\"idAudioPlayer\").pause(); \n" +
                "  curPlayer = document.getElementById(\"idVideoPlayer\").pause(); \n" +
                "}\n\n" +

                "function openFullscreen() {\n" +
                "  var curPlayer = document.getElementById(\"idImagePlayer\");\n" +
                "  if (curPlayer.className === \"imageplayer\") {\n" +
                "    curPlayer.className += \" fullscreen\";\n" +
                "    if (curPlayer.requestFullscreen) {\n" +
                "      curPlayer.requestFullscreen();\n" +
                "    } else if (curPlayer.mozRequestFullScreen) { /* Firefox */\n" +
                "      curPlayer.mozRequestFullScreen();\n" +
                "    } else if (curPlayer.webkitRequestFullscreen) { /* Chrome, Safari & Opera */\n" +
                "      curPlayer.webkitRequestFullscreen();\n" +
                "    } else if (curPlayer.msRequestFullscreen) { /* IE/Edge */\n" +
                "      curPlayer.msRequestFullscreen();\n" +
                "    }\n" +
                "  }\n" +
                "}\n\n" +

                 "if (document.addEventListener)\n" +
                 "{\n" +
                 "  document.addEventListener('webkitfullscreenchange', exitFullScreenHandler, false);\n" +
                 "  document.addEventListener('mozfullscreenchange', exitFullScreenHandler, false);\n" +
                 "  document.addEventListener('fullscreenchange', exitFullScreenHandler, false);\n"+
                 "  document.addEventListener('MSFullscreenChange', exitFullScreenHandler, false);\n"+
                 "}\n\n" +

                 "document.addEventListener('keydown', function(event) {\n" +
                 "  const key = event.key;\n" +
                 "  if (key === \"Escape\") {\n" +
                 "      hidePlayer();\n"+
                 "  }\n" +
                 "});\n\n" +

                 "function exitFullScreenHandler()\n" +
                 "{\n" +
                 "  if (!document.webkitIsFullScreen && !document.mozFullScreen && !document.msFullScreen)\n" +
                 "  {\n" +
                 "    var elem = document.getElementById(\"idImagePlayer\");\n" +
                 "    if (elem.className === \"imageplayer fullscreen\")\n" +
                 "    {\n" +
                 "      elem.className = \"imageplayer\";\n" +
                 "    }\n" +
                 "  }\n" +
                 "}\n"
    }

    /**
     * Supplies the element ids that playerScript looks up: overlay, idTitle, idImagePlayer,
     * idAudioPlayer and idVideoPlayer. The #overlay CSS rule keeps it hidden until showPlayer sets
     * display to block. The close cell calls hidePlayer and a click on the image calls
     * openFullscreen. The playlist-item, album and search pages include it.
     */
    private fun overlayMarkup(): String {
        return "<div id=\"overlay\">\n" +
                "  <div style=\"margin-top:20px;\">\n" +
                "    <table style=\"width:80%; margin-left:10%\">\n" +
                "      <tr>\n" +
                "        <td id=\"idTitle\" style=\"color:white; text-align: left;\">Title</td>\n" +
                "        <td style=\"text-align:right; font-size:24px;\" onclick=\"hidePlayer()\"> &#10005; </td>\n" +
                "      </tr>\n" +
                "    </table>\n" +
                "    <br>\n" +
                "  </div>\n" +
                "  <img id=\"idImagePlayer\" class=\"imageplayer\" onclick=\"openFullscreen()\">\n" +
                "  <audio id=\"idAudioPlayer\" style=\"width:80%\" autoplay controls>\n" +
                "      Your browser does not support HTML5 audio.\n" +
                "  </audio>\n" +
                "  <video id=\"idVideoPlayer\" style=\"width: 80%; max-height:85%; object-fit: contain;\" autoplay controls>\n" +
                "      Your browser does not support HTML5 video.\n" +
                "  </video>\n" +
                "</div>"
    }

    /**
     * Places the footer inside the content div and then writes the single closing tag that matches
     * the div opened by contentOpen.
     */
    private fun closeContent(): String {
        return buildTailInfo() +
                            "</div>\n"
    }

    private fun bodyOpen(): String {
        return "<body>\n"
    }

    private fun bodyClose(): String {
        return "</body>\n"
    }

    private fun htmlClose(): String {
        return "</html>\n"
    }

    /**
     * Checks the path in a fixed order: the root path, then the /playlist prefix, then the audio,
     * video and image prefixes, then /search and then /favorites. An empty string comes back for
     * any path that matches none of these, and also when the chosen renderer cannot resolve the
     * path.
     */
    override fun respond(command: String): String {
        // canHandle returns true for every command, so this check never rejects a path by itself.
        if (canHandle(command)) {
            if (command == "/") {
                // The root path renders the same page that a request for /audio/folder would: the
                // audio type grouped by the folder category.
                return renderMediaPage("/audio/folder")
            } else if (command.startsWith("/playlist")) {
                return renderPlaylistPage(command)
            } else if (isStreamPath(command)) {
                return renderMediaPage(command)
            } else if (command.startsWith("/search")) {
                return renderSearch(command)
            } else if (command.startsWith("/favorites")) {
                return renderFavoritesPage(command)
            }
        }
        return ""
    }

    /**
     * One fragment shows the search box with no results, and more fragments are joined again as
     * the keyword, since a keyword's slash arrives decoded.
     */
    fun renderSearch(command: String): String {
        // Fragment counts depend on how splitCommand splits the path. The search segment itself
        // counts as the first fragment.
        val keyword: List<String> = library.splitCommand(command)
        if (keyword.size == 1) {
            return renderSearchPage(null)
        } else if (keyword.size >= 2) {
            // For example, if splitCommand returns ["search", "rock", "pop"], drop(1) and the join
            // give the keyword "rock/pop".
            return renderSearchPage(keyword.drop(1).joinToString("/"))
        }
        // Reached only when splitCommand returns no fragments at all.
        return ""
    }

    /**
     * Accepts any command. Rejection happens in respond's prefix branches and in its empty-string
     * fallback.
     */
    fun canHandle(command: String): Boolean {
        return true
    }

    /**
     * Two fragments select a listing page for a type and grouping, and three fragments select the
     * page of one category within that grouping. Any other count, or a path without a media
     * prefix, gives an empty string. For example, if /video/filetype splits into ["video",
     * "filetype"], the type is parsed from "video" and the grouping from "filetype".
     */
    private fun renderMediaPage(path: String): String {
        if (isMediaPath(path)) {
            val fragments: List<String> = library.splitCommand(path)
            if (fragments.size == 2) {
                val type: MediaType = MediaType.fromName(fragments[0])
                val category: CategoryType = CategoryType.parse(fragments[1])
                return renderCategoryPage(type, category)
            } else if (fragments.size == 3) {
                val type: MediaType = MediaType.fromName(fragments[0])
                val category: CategoryType = CategoryType.parse(fragments[1])
                // The third fragment is the name that renderCategoryTable placed as the last link
                // segment. renderItemPage passes it to library.getCategory, so both sides must use
                // the same naming for the lookup to succeed.
                return renderItemPage(type, category, fragments[2])
            }
        }
        return ""
    }

    /**
     * True when the path starts with any of the audio, video or image prefixes defined in
     * ServerConfig.
     */
    private fun isMediaPath(path: String): Boolean {
        return (path.startsWith(ServerConfig.AUDIO_PATH)) || path.startsWith(ServerConfig.VIDEO_PATH) ||
                path.startsWith(ServerConfig.IMAGE_PATH)
    }

    /**
     * Uses the same three ServerConfig prefixes as isMediaPath. respond relies on it to route
     * media paths.
     */
    private fun isStreamPath(path: String): Boolean {
        return (path.startsWith(ServerConfig.AUDIO_PATH)) || path.startsWith(ServerConfig.VIDEO_PATH) ||
                path.startsWith(ServerConfig.IMAGE_PATH)
    }

    /**
     * Marks the favorites entry in the sidebar as active. No overlay is included, because the
     * favorites table links only to category pages.
     */
    private fun renderFavoritesPage(path: String): String {
        var htmlPart: String = htmlHead() +
                               bodyOpen() +
                               renderSidebar(MediaCategory.FAVORITES) +
                               contentOpen() +
                               renderFavoritesTable() +
                               closeContent() +
                               bodyClose() +
                               scriptBlock() +
                               htmlClose()
        return htmlPart
    }

    /**
     * One fragment shows the index of all playlists. Two fragments treat the second fragment as a
     * playlist title. An unknown title, or any other fragment count, gives an empty string.
     */
    private fun renderPlaylistPage(path: String): String {
        val fragments: List<String> = library.splitCommand(path)
        if (fragments.size == 1) {
            return renderPlaylistIndex()
        } else if (fragments.size == 2) {
            val title: String = fragments[1]
            // A null result means no playlist matched the title, and the method then falls through
            // to the empty string.
            val playlist: MediaFilter? = library.findPlaylistByTitle(title)
            if (playlist != null) {
                // The overlay is included here because the item tables list individual files and
                // stream links.
                var htmlPart: String = htmlHead() +
                        bodyOpen() +
                        renderSidebar(MediaCategory.PLAYLISTS) +
                        contentOpen() +
                        renderPlaylistItems(title, playlist) +
                        closeContent() +
                        overlayMarkup() +
                        bodyClose() +
                        scriptBlock() +
                        htmlClose()
                return htmlPart
            }
        }
        return ""
    }

    /**
     * Uses the same page frame as the favorites page, with the playlists entry active and the
     * playlists table as the content.
     */
    private fun renderPlaylistIndex(): String {
        var htmlPart: String = htmlHead() +
                               bodyOpen() +
                               renderSidebar(MediaCategory.PLAYLISTS) +
                               contentOpen() +
                               renderPlaylistsTable() +
                               closeContent() +
                               bodyClose() +
                               scriptBlock() +
                               htmlClose()
        return htmlPart
    }

    /**
     * The whole table is replaced by the "not allowed" heading when the favorites sharing
     * preference is off. That preference defaults to true when unset. Otherwise every category
     * from getAllCategories becomes one row, and an empty list gives an empty string with no
     * message.
     */
    private fun renderFavoritesTable(): String {
        var htmlPart: String
        if (!PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_favorites), true)) {
            return "<h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.notallowedtoaccess)}</h4>\n"
        }

        var categories: List<MediaItem> = library.getAllCategories()
        if (categories.size > 0) {
            htmlPart = "  <table id=\"customers\">\n" +
                       "    <tr><th style=\"width:70%\">${context.getString(R.string.sort_name)}</th>" +
                       "<th style=\"width:30%\">${context.getString(R.string.sort_count)}</th></tr>\n"
            var titleMap: HashSet<String> = hashSetOf()
            for (category in categories) {
                // The category's tag is cast to String and becomes the last link segment. A tag
                // that is not a String makes the cast throw.
                var name: String = category.tag as String
                var link: String = "/${category.type.getName()}/${category.groupType.key}/${name}"
                // The count cell uses mediaId together with a label from the type. For example, a
                // mediaId of 12 shows "[12 " followed by the label that getCountLabel returns for
                // 12, and then "]".
                var count: String = "[${category.mediaId} ${category.type.getCountLabel(context, category.mediaId)}]"
                // The visible text is the last path segment of category.path, so
                // "/sdcard/Music/Rock" shows as Rock. Both the link and the text are HTML-escaped
                // through htmlText.
                htmlPart += "    <tr><td><a href=\"${htmlText(link)}\">${htmlText((File(category.path)).name)}</a></td>" +
                            "<td>${count}</td></tr>\n"
            }
            htmlPart += "  </table>\n"
        } else {
            htmlPart = ""
        }
        return htmlPart
    }

    /**
     * Maps the media type to the sidebar entry to highlight. Any type other than audio, video or
     * image keeps the audio entry active. The navbar lets the user switch between groupings of the
     * same type.
     */
    private fun renderCategoryPage(type: MediaType, category: CategoryType): String {
        var location: MediaCategory = MediaCategory.AUDIOS
        when (type) {
            MediaType.AUDIO -> location = MediaCategory.AUDIOS
            MediaType.VIDEO -> location = MediaCategory.VIDEOS
            MediaType.IMAGE -> location = MediaCategory.IMAGES
            else -> {
            }
        }

        var htmlPart: String = htmlHead() +
                               bodyOpen() +
                               renderSidebar(location) +
                               contentOpen() +
                               renderNavbar(type, category) +
                               renderCategoryTable(type, category) +
                               closeContent() +
                               bodyClose() +
                               scriptBlock() +
                               htmlClose()
        return htmlPart
    }

    /**
     * An unknown title gives an empty string. The sharing check runs only after the lookup
     * succeeds. A found category whose type is not shared still gets a full page, but its content
     * is the "not allowed" heading instead of the album table.
     */
    private fun renderItemPage(type: MediaType, category: CategoryType, title: String): String {
        var item: MediaItem? = library.getCategory(type, category, title)
        if (item != null) {
            var location: MediaCategory = MediaCategory.AUDIOS
            when (type) {
                MediaType.AUDIO -> location = MediaCategory.AUDIOS
                MediaType.VIDEO -> location = MediaCategory.VIDEOS
                MediaType.IMAGE -> location = MediaCategory.IMAGES
                else -> {
                }
            }
            var htmlPart: String = htmlHead() +
                                   bodyOpen() +
                                   renderSidebar(location) +
                                   contentOpen() +
                                   (if (isShareEnabled(type)) renderAlbumTable(title, item) else
                                       "<h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.notallowedtoaccess)}</h4>\n") +
                                   closeContent() +
                                   overlayMarkup() +
                                   bodyClose() +
                                   scriptBlock() +
                                   htmlClose()
            return htmlPart
        } else {
            return ""
        }
    }

    /**
     * A null keyword shows only the search box. Any non-null keyword, even an empty one, also goes
     * to renderSearchResults, which answers an empty keyword with the no-result heading.
     */
    private fun renderSearchPage(keyword: String?): String {
        var htmlPart: String = htmlHead() +
                               bodyOpen() +
                               renderSidebar(MediaCategory.SEARCH) +
                               contentOpen()
        htmlPart += renderSearchBox(keyword)
        if (keyword != null) {
            htmlPart += renderSearchResults(keyword)
        }
        htmlPart += closeContent() +
                    overlayMarkup() +
                    bodyClose() +
                    scriptBlock() +
                    htmlClose()
        return htmlPart
    }

    /**
     * Shows the "not allowed" heading when playlist sharing is off. Playlists of the STREAM type
     * list link entries. All other playlists list local files with their date and size. The path
     * argument is the playlist title shown as the heading.
     */
    private fun renderPlaylistItems(path: String, playlist: MediaFilter) : String {
        if (!PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_playlists), true)) {
            return "<h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.notallowedtoaccess)}</h4>\n"
        }
        if (playlist!!.type == MediaType.STREAM) {
            return renderStreamTable(path, playlist!!)
        } else {
            return renderFolderTable(path, playlist!!)
        }
    }

    /**
     * Renders a file table for a non-stream playlist. The heading links to the playlist URL from
     * ServerConfig. Each entry path is resolved through resolveFile, and only entries whose file
     * exists get a row, so the table can end up with its header row alone.
     */
    private fun renderFolderTable(path: String, playlist: MediaFilter): String {
        var htmlPart: String
        // filterNotNull drops null entries. A null list leaves entries null and leads to the same
        // empty string as an empty list.
        var entries: List<PlaylistEntry>? = library.getPlaylistEntries(playlist)?.filterNotNull()
        if (entries != null && (entries.size > 0)) {
            htmlPart =  "  <h3><a href=\"" + htmlText(ServerConfig.getPlaylistUrl(playlist)) + "\">${htmlText(path)}" + "</a></h3>\n" +
                        "  <table id=\"customers\">\n" +
                        "    <tr><th style=\"width:50%\">${context.getString(R.string.filename)}</th>" +
                        "<th style=\"width:30%\">${context.getString(R.string.datemodified)}</th>" +
                        "<th style=\"width:20%\">${context.getString(R.string.filesize)}</th></tr>\n"
            for (entry in entries) {
                var name: String = entry.path
                // Relative entries of backup playlists are resolved against the playlist's folder,
                // and other entries are used as given.
                var file: File = resolveFile(name, playlist!!)
                if (file.exists()) {
                    var timestamp: String = TimeUtils.formatDateTime(file.lastModified())
                    // The date and size are read from the file on disk, not from stored metadata.
                    // formatShortFileSize returns a rounded, localized size string.
                    var fileSize: String = Formatter.formatShortFileSize(context, file.length())
                    // Each link points to the file's canonical path, which the server is then
                    // asked to serve.
                    htmlPart += "    <tr><td><a href=\"${htmlText(MediaUtils.getCanonicalPathSafe(file))}\">${htmlText(file.name)}</a></td>" +
                        "<td>${timestamp}</td><td>${fileSize}</td></tr>\n"
                }
            }
            htmlPart += "  </table>\n"
        } else {
            htmlPart = ""
        }
        return htmlPart
    }

    /**
     * Renders stream playlists without a header row. Each row links to the entry's path as stored,
     * with no file resolution or existence check. Entries with metadata may get a second cell for
     * the duration, so rows can have one or two cells.
     */
    private fun renderStreamTable(path: String, playlist: MediaFilter): String {
        var htmlPart: String
        var entries: List<PlaylistEntry>? = library.getPlaylistEntries(playlist)?.filterNotNull()
        if (entries != null && !entries.isEmpty()) {
            htmlPart = "<h3><a href=\"" + htmlText(ServerConfig.getPlaylistUrl(playlist)) + "\">${htmlText(path)}" + "</a> </h3>\n" +
                        "<table id=\"customers\">\n"
            for (entry in entries) {
                if (entry.hasMetadata) {
                    var name: String? = entry.titleOrName
                    // For example, a null or empty titleOrName falls back to the file name taken
                    // from the entry path.
                    if (name.isNullOrEmpty()) {
                        name = MediaUtils.getFileName(entry.path)
                    }
                    var duration: Long = entry.duration
                    htmlPart += "    <tr><td><a href=\"" + htmlText(entry.path) + "\">${htmlText(name)}</a></td>"
                    // A duration of zero or less adds no duration cell to the row.
                    if (duration > 0) {
                        htmlPart += "<td>" + TimeUtils.formatDuration(duration) + "</td>"
                    }
                    htmlPart += "</tr>"
                } else {
                    var name: String = MediaUtils.getFileName(entry.path)
                    htmlPart += "    <tr><td><a href=\"" + htmlText(entry.path) + "\">${htmlText(name)}</a></td>"
                }
            }
            htmlPart += "</table>\n"
        } else {
            htmlPart = ""
        }
        return htmlPart
    }

    /**
     * Shows the "not allowed" heading when the type is not shared. A null or empty category list
     * gives an empty string with no message.
     */
    private fun renderCategoryTable(type: MediaType, category: CategoryType): String {
        var htmlPart: String
        if (!isShareEnabled(type)) {
            return "<h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.notallowedtoaccess)}</h4>\n"
        }

        var categories: List<MediaItem>? = library.getCategories(type, category)
        if (categories != null && categories!!.size > 0) {
            htmlPart = "  <table id=\"customers\">\n" +
                    "    <tr><th style=\"width:70%\">${context.getString(R.string.sort_name)}</th>" +
                    "<th style=\"width:30%\">${context.getString(R.string.sort_count)}</th></tr>\n"
            // A fresh set is used for each render and shared across the loop. uniqueTitle can
            // therefore keep link names distinct within this one page.
            var titleMap: HashSet<String> = hashSetOf()
            for (category in categories) {
                // The name returned by uniqueTitle becomes the last link segment, which
                // renderMediaPage later passes back as the title for the item lookup.
                var name: String = library.uniqueTitle(titleMap, category.title)
                var link: String = "/${category.type.getName()}/${category.groupType.key}/${name}"
                var count: String = "[${category.mediaId} ${category.type.getCountLabel(context, category.mediaId)}]"
                // As in the favorites table, the count comes from mediaId and the visible text is
                // the last path segment of category.path, not the title used in the link.
                htmlPart += "    <tr><td><a href=\"${htmlText(link)}\">${htmlText((File(category.path)).name)}</a></td>" +
                        "<td>${count}</td></tr>\n"
            }
            htmlPart += "  </table>\n"
        } else {
            htmlPart = ""
        }
        return htmlPart
    }

    /**
     * The playlist name is both the link suffix after PLAYLIST_PATH and the visible name.
     * itemCount is shown as the entry count. An empty list shows the no-playlists message instead
     * of an empty string.
     */
    private fun renderPlaylistsTable(): String {
        var htmlPart: String
        // Uses the playlists sharing preference, the same one that controls the playlist entry in
        // the sidebar.
        if (!PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_playlists), true)) {
            return "<h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.notallowedtoaccess)}</h4>\n"
        }
        var playlists: List<MediaFilter>? = library.getPlaylists()
        // A null list from getPlaylists is treated like an empty one and also shows the
        // no-playlists message.
        if (playlists != null && !playlists.isEmpty()) {
            htmlPart = "  <table id=\"customers\">\n" +
                    "    <tr><th style=\"width:70%\">${context.getString(R.string.sort_name)}</th>" +
                    "<th style=\"width:30%\">${context.getString(R.string.sort_count)}</th></tr>\n"
            for (playlist in playlists) {
                var link: String = "${ServerConfig.PLAYLIST_PATH}${playlist.name}"
                var count: String = "[${playlist.itemCount} ${playlist.type.getCountLabel(context, playlist.itemCount)}]"
                htmlPart += "    <tr><td><a href=\"${htmlText(link)}\">${htmlText(playlist.name)}</a></td>" +
                        "<td>${count}</td></tr>\n"
            }
            htmlPart += "  </table>\n"
        } else {
            htmlPart = "<h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.noplaylists_desc)}</h4>\n"
        }
        return htmlPart
    }

    /**
     * Lists the media files of one category under a heading. The heading links to the same
     * category path followed by ServerConfig.PLAYLIST_FILE_SUFFIX. For example, with type name
     * audio, group key folder and title Rock, the link is /audio/folder/Rock followed by the
     * suffix. A null or empty track list gives an empty string.
     */
    private fun renderAlbumTable(title: String, mediaItem: MediaItem): String {
        var htmlPart: String = ""
        var tracks: List<MediaFile>? = library.getCategoryItems(mediaItem)
        if (tracks != null && (tracks.size > 0)) {
            var suffix: String = ServerConfig.PLAYLIST_FILE_SUFFIX
            var link: String = "/${mediaItem.type.getName()}/${mediaItem.groupType.key}/${title}" + suffix
            htmlPart += "  <h3><a href=\"" + htmlText(link) + "\">${htmlText(mediaItem.getLocalizedTitle(context))}" + "</a></h3>\n"
            htmlPart += "  <table id=\"customers\">\n" +
                        "    <tr><th style=\"width:50%\">${context.getString(R.string.filename)}</th>" +
                        "<th style=\"width:30%\">${context.getString(R.string.datemodified)}</th>" +
                        "<th style=\"width:20%\">${context.getString(R.string.filesize)}</th></tr>\n"

            for (item in tracks) {
                // The non-null assertion throws if an item has no file.
                var file: File = item.getFile()!!
                if (file.exists()) {
                    // Unlike renderFolderTable, the date and size come from the item's stored
                    // values. The file is consulted only for existence, the name and the canonical
                    // path.
                    var timestamp: String = TimeUtils.formatDateTime(item.getLastModified())
                    var fileSize: String = Formatter.formatShortFileSize(context, item.getSize())
                    htmlPart += "    <tr><td><a href=\"${htmlText(MediaUtils.getCanonicalPathSafe(file))}\">${htmlText(file.name)}</a></td>" +
                            "<td>${timestamp}</td><td>${fileSize}</td></tr>\n"
                }
            }
            htmlPart += "  </table>\n"
        }
        return htmlPart
    }

    /**
     * Pre-fills the input with the HTML-encoded keyword when one is given. The button calls
     * handleSearch, which reads this input through its keyword id.
     */
    private fun renderSearchBox(keyword: String?): String {
        var htmlPart: String =
            if (keyword != null) {
                "  <p style=\"color:#FF4081;text-align:left;\">\n" +
                "    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\" placeholder=\"Search..\" value=\"${TextUtils.htmlEncode(keyword)}\">\n"
            } else {
                "  <p style=\"color:#FF4081;text-align:left;\">\n" +
                    "    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\"  placeholder=\"Search..\">\n"
            }
        htmlPart += "    <button onclick=\"handleSearch()\" style=\"font-size:14px;\">${context.getString(R.string.searchfiles)}</button>\n  </p>\n"
        return htmlPart
    }

    /**
     * Shows the "not allowed" heading when search sharing is off. Otherwise it lists the matches
     * from searchMediaFiles whose files exist, and a null or empty result gives the no-result
     * heading. The link text is the item's title, not its file name.
     */
    private fun renderSearchResults(keyword: String?): String {
        var htmlPart: String
        if (!PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_search), true)) {
            return "<h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.notallowedtoaccess)}</h4>\n"
        }
        // A null or empty keyword never reaches the search and gets the smaller no-result heading.
        if (keyword == null || keyword!!.isEmpty()) {
            return "<h3 style=\"text-align: center\">" + context.getString(R.string.nosearchresult) + "</h3>\n"
        }

        var files: List<MediaFile>? = library.searchMediaFiles(keyword)
        if (files != null && !files.isEmpty()) {
            htmlPart = "  <table id=\"customers\">\n" +
                    "    <tr><th style=\"width:50%\">${context.getString(R.string.filename)}</th>" +
                    "<th style=\"width:30%\">${context.getString(R.string.datemodified)}</th>" +
                    "<th style=\"width:20%\">${context.getString(R.string.filesize)}</th></tr>\n"
            for (item in files) {
                // existsSafe filters out results whose file is gone, so a non-empty result can
                // still produce a table with its header row only.
                if (MediaUtils.existsSafe(item.getFile())) {
                    var timestamp: String = TimeUtils.formatDateTime(item.getLastModified())
                    var fileSize: String = Formatter.formatShortFileSize(context, item.getSize())
                    htmlPart += "    <tr><td><a href=\"${htmlText(MediaUtils.getCanonicalPathSafe(item.getFile()))}\">${htmlText(item.getTitle())}</a></td>" +
                            "<td>${timestamp}</td><td>${fileSize}</td></tr>\n"
                }
            }
            htmlPart += "  </table>\n"
        } else {
            htmlPart = "  <h4 style=\"text-align: center; padding-top: 90px\">${context.getString(R.string.nosearchresult)}</h4>\n"
        }
        return htmlPart
    }

    /**
     * The dropdown button shows the label of the current grouping. Audio offers five groupings
     * (folder, file type, artist, album and genre), video offers two and image offers four. Any
     * other type gets an empty dropdown. The navLink entry for the current grouping is marked
     * active.
     */
    private fun renderNavbar(type: MediaType, category: CategoryType): String {
        var htmlPart: String = "  <div class=\"navbar\" id=\"idNavbar\">\n" +
                "    <div class=\"dropdown\">\n" +
                "      <button class=\"dropbtn\">${category.getLabel(context)} &#9662;</button>\n" +
                "      <div class=\"dropdown-content\">\n"
        when (type) {
            MediaType.AUDIO -> {
                htmlPart += navLink(MediaType.AUDIO, CategoryType.FOLDER, category == CategoryType.FOLDER) +
                        navLink(MediaType.AUDIO, CategoryType.FILETYPE, category == CategoryType.FILETYPE) +
                        navLink(MediaType.AUDIO, CategoryType.ARTIST, category == CategoryType.ARTIST) +
                        navLink(MediaType.AUDIO, CategoryType.ALBUM, category == CategoryType.ALBUM) +
                        navLink(MediaType.AUDIO, CategoryType.GENRE, category == CategoryType.GENRE)
            }
            MediaType.VIDEO -> {
                htmlPart += navLink(MediaType.VIDEO, CategoryType.FOLDER, category == CategoryType.FOLDER) +
                        navLink(MediaType.VIDEO, CategoryType.FILETYPE, category == CategoryType.FILETYPE)
            }
            MediaType.IMAGE -> {
                htmlPart += navLink(MediaType.IMAGE, CategoryType.FOLDER, category == CategoryType.FOLDER) +
                        navLink(MediaType.IMAGE, CategoryType.FILETYPE, category == CategoryType.FILETYPE) +
                        navLink(MediaType.IMAGE, CategoryType.ARTIST, category == CategoryType.ARTIST) +
                        navLink(MediaType.IMAGE, CategoryType.ALBUM, category == CategoryType.ALBUM)
            }
            else -> {
            }
        }
        htmlPart += "     </div>\n" +
                "    </div> \n" +
                "  </div>\n"
        return htmlPart
    }

    /**
     * Each of audio, video and image reads its own sharing preference, which defaults to true when
     * unset. Every other type counts as shared.
     */
    private fun isShareEnabled(type: MediaType): Boolean {
        when (type) {
            MediaType.AUDIO -> {
                return PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_audio), true)
            }
            MediaType.VIDEO -> {
                return PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_videos), true)
            }
            MediaType.IMAGE -> {
                return PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_images), true)
            }
            else -> {
            }
        }

        return true
    }

    /**
     * Builds a link to the path made of the type name and the grouping key. For example, a type
     * named video with the key folder links to /video/folder. The active flag only adds the active
     * class, which the CSS colors.
     */
    private fun navLink(type: MediaType, category: CategoryType, active: Boolean): String {
        if (active) {
            return "       <a class=\"active\" href=\"/${type.getName()}/${category.key}\">${category.getLabel(context)}</a>\n"
        } else {
            return "       <a href=\"/${type.getName()}/${category.key}\">${category.getLabel(context)}</a>\n"
        }
    }

    /**
     * Emits the links in a fixed order: playlists, audio, video, images, favorites and search.
     * Each appears only when its sharing preference is on, and each preference defaults to true.
     * The active entry gets the active class and the icon whose name ends in "a". The final menu
     * icon calls handleShowMenu and is made visible by the 550px media rule.
     */
    private fun renderSidebar(active: MediaCategory): String {
        var htmlPart: String = "<div class=\"sidebar\" id=\"idSidebar\">\n"
        if (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_playlists), true)) {
            if (active == MediaCategory.PLAYLISTS) {
                // The playlist branch assigns the string again, including the opening div, instead
                // of appending to it. Nothing has been appended yet at this point, so the result
                // is the same.
                htmlPart = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
                        "  <a class=\"active\" href=\"/playlist\"><img src=\"/resource/playlista.png\"/>${context.getString(R.string.title_playlist)}</a>\n"
            } else {
                htmlPart = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
                        "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>${context.getString(R.string.title_playlist)}</a>\n"
            }
        }
        if (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_audio), true)) {
            if (active == MediaCategory.AUDIOS) {
                htmlPart += "  <a class=\"active\" href=\"/audio/folder\"><img src=\"/resource/audioa.png\"/>${context.getString(R.string.title_audio)}</a>\n"
            } else {
                htmlPart += "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>${context.getString(R.string.title_audio)}</a>\n"
            }
        }
        if (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_videos), true)) {
            if (active == MediaCategory.VIDEOS) {
                htmlPart += "  <a class=\"active\" href=\"/video/folder\"><img src=\"/resource/videoa.png\"/>${context.getString(R.string.title_videos)}</a>\n"
            } else {
                htmlPart += "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>${context.getString(R.string.title_videos)}</a>\n"
            }
        }
        if (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_images), true)) {
            if (active == MediaCategory.IMAGES) {
                htmlPart += "  <a class=\"active\" href=\"/image/folder\"><img src=\"/resource/imagea.png\"/>${context.getString(R.string.title_images)}</a>\n"
            } else {
                htmlPart += "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>${context.getString(R.string.title_images)}</a>\n"
            }
        }
        if (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_favorites), true)) {
            if (active == MediaCategory.FAVORITES) {
                htmlPart += "  <a class=\"active\" href=\"/favorites\"><img src=\"/resource/favoritea.png\"/>${context.getString(R.string.favorites)}</a>\n"
            } else {
                htmlPart += "  <a href=\"/favorites\"><img src=\"/resource/favorite.png\"/>${context.getString(R.string.favorites)}</a>\n"
            }
        }

        if (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_whattoshare_search), true)) {
            if (active == MediaCategory.SEARCH) {
                htmlPart += "  <a class=\"active\" href=\"/search\"><img src=\"/resource/searcha.png\"/>${context.getString(R.string.title_search)}</a>\n"
            } else {
                htmlPart += "  <a href=\"/search\"><img src=\"/resource/search.png\"/>${context.getString(R.string.title_search)}</a>\n"
            }
        }

        // The menu icon is always added, whichever entries are shown, so narrow screens can still
        // expand the sidebar.
        return htmlPart + "  <a href=\"javascript:void(0);\" style=\"font-size:15px;\" class=\"icon\" onclick=\"handleShowMenu()\">&#9776;</a>\n" +
                "</div>\n"
    }

    private fun buildTailInfo(): String {
        var helpPage: String
        // Only the exact value "mobile" selects the mobile user guide, and any other app_type
        // value selects the TV guide.
        if (context.getString(R.string.app_type) == "mobile") {
            helpPage = context.getString(R.string.pageuserguide)
        } else {
            helpPage = context.getString(R.string.pageuserguidetv)
        }
        var tailInfo: String = "  <div id=\"tailinfo\">\n"
        if (!PackageFilters.isEnabledPackage(context, "billing.castandsharingextension")) {
            tailInfo = "  <div id=\"tailinfo\">\n" +
                       "  <div class=\"popup\" style=\"text-align:center;\" onclick=\"showPopup()\">\n" +
                        "    <p><a style=\"color:#33b5e5;\">" + context.getString(R.string.advancedfeatures) + " [" + context.getString(R.string.freetrial) + ": " +
                        PackageFilters.getPackageLabel(context, "billing.castandsharingextension") + "]" + "</a></p>\n" +
                       "    <span class=\"popuptext\" id=\"idPopup\">" + context.getString(R.string.trynewwebfeature) + "</span>\n" +
                       "  </div>\n"
        }
        // The version text and the link targets come from string resources, so changing them needs
        // no code change.
        tailInfo +=
                        "  <p>${context.getString(R.string.app_display_name)}: ${context.getString(R.string.version)} " +
                        "${context.getString(R.string.versionName)}</p>\n" +
                        "  <p>\n" +
                        "    <a href=\"${helpPage}\">${context.getString(R.string.help)}</a> · \n" +
                        "    <a href=\"${context.getString(R.string.pageopensource)}\">${context.getString(R.string.opensource)}</a> · \n" +
                        "    <a href=\"${context.getString(R.string.pageprivacypolicy)}\">${context.getString(R.string.privacypolicy)}</a> · \n" +
                        "    <a href=\"${context.getString(R.string.pagefaq)}\">${context.getString(R.string.faq)}</a>\n" +
                        "  </p>\n" +
                        "  <p>\n" +
                        "    <a href=\"https://play.google.com/store/apps/details?id=${context.packageName}\">${context.getString(R.string.askforratingweb)}</a>\n" +
                        "  </p>\n" +
                        "  <p>&copy; 2019 <a href=\"${context.getString(R.string.mainpageabsonux)}\">${context.getString(R.string.company_name)}</a></p>\n" +
                        "  </div>\n"
        return tailInfo
    }

    /**
     * Converts any value with toString, so a null becomes the text "null", and then escapes the
     * HTML special characters. It does not percent-encode, so paths used as hrefs keep spaces and
     * other characters unchanged.
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    // Relative entries of a folder-based playlist are resolved against the playlist's folder.
    private fun resolveFile(path: String, filter: MediaFilter) : File {
        // Only a relative entry of a backup is joined to the folder of the playlist's name.
        // For example, "a.mp3" becomes a file named a.mp3 in that folder. Absolute entries and all
        // other filters keep the path as given.
        if (filter!!.isBackup) {
            if (!path.startsWith("/")) {
                return File(M3uPlaylist.getFolderPath(filter!!.name, true), path)
            }
        }

        return File(path)
    }
}
