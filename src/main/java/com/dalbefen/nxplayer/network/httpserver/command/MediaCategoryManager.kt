package com.dalbefen.nxplayer.network.httpserver.command

import app.media.MediaItem as MediaFile
import app.media.MediaType
import app.media.MediaUtils
import app.media.model.MediaItem
import app.media.model.MediaFilter
import app.media2.MediaDatabase
import app.media2.MediaDatabaseProxy
import app.playlist.PlaylistEntry
import app.sorting.CategoryType
import com.dalbefen.nxplayer.network.httpserver.ServerConfig

class MediaCategoryManager( // The repository that categories, media files and playlists are read from
    private val mRepository: MediaDatabaseProxy) {
    // Removes the categories whose exists() check fails
    private fun removeHidden(list: MutableList<MediaItem>?) {
        list?.let {
            var i = it.size
            while (--i >= 0) {
                if (!(it[i].exists())) {
                    it.removeAt(i)
                }
            }
        }
    }

    // Removes the media files that fail the existence or file check
    private fun removeUnplayable(list: MutableList<MediaFile>?) {
        list?.let {
            var i = it.size
            while (--i >= 0) {
                val item = it[i]
                if (!MediaUtils.existsSafe(item.getFile()) || !MediaUtils.isFileSafe(item.getFile())) {
                    it.removeAt(i)
                }
            }
        }
    }

    // Returns the items of a media type grouped by a category type (artists, genres, albums, folders, ...)
    private fun listFilteredItems(mediaType: MediaType, categoryType: CategoryType): MutableList<MediaItem>? {
        var list: MutableList<MediaItem>? = null
        if ((mRepository.listItems(mediaType, categoryType).also { list = it }) != null && !list!!.isEmpty()) removeHidden(
            list)
        return list
    }

    private fun collectCategories(mediaType: MediaType, categoryType: CategoryType): MutableList<MediaItem> {
        var list = listFilteredItems(mediaType, categoryType)
        val itemsList: MutableList<MediaItem> = ArrayList()
        if (list != null && !list.isEmpty()) {
            val categories: MutableList<MediaItem>? = getCategories(mediaType, categoryType)
            if (categories != null && !categories.isEmpty()) {
                val titles = HashSet<String>()
                for (category in categories) {
                    val resolvedTitle = uniqueTitle(titles, category.title)
                    if(list.contains(category)) {
                        category.tag = resolvedTitle
                        itemsList.add(category)
                    }
                }
            }
        }
        return itemsList
    }

    fun getAllCategories(): List<MediaItem> {
        val itemsList: MutableList<MediaItem> = ArrayList()
        itemsList.addAll(collectCategories(MediaType.AUDIO, CategoryType.FOLDER))
        itemsList.addAll(collectCategories(MediaType.AUDIO, CategoryType.FILETYPE))
        itemsList.addAll(collectCategories(MediaType.AUDIO, CategoryType.ARTIST))
        itemsList.addAll(collectCategories(MediaType.AUDIO, CategoryType.ALBUM))
        itemsList.addAll(collectCategories(MediaType.AUDIO, CategoryType.GENRE))
        itemsList.addAll(collectCategories(MediaType.VIDEO, CategoryType.FOLDER))
        itemsList.addAll(collectCategories(MediaType.VIDEO, CategoryType.FILETYPE))
        itemsList.addAll(collectCategories(MediaType.IMAGE, CategoryType.FOLDER))
        itemsList.addAll(collectCategories(MediaType.IMAGE, CategoryType.FILETYPE))
        itemsList.addAll(collectCategories(MediaType.IMAGE, CategoryType.ARTIST))
        itemsList.addAll(collectCategories(MediaType.IMAGE, CategoryType.ALBUM))
        return itemsList
    }


    // Loads the categories of a media type and category type through the repository callback
    fun getCategories(mediaType: MediaType, categoryType: CategoryType): MutableList<MediaItem>? {
        var list: MutableList<MediaItem>? = null
        mRepository.fetchMediaAsync(mediaType, categoryType, object : MediaDatabase.ResultCallback {
            override fun onResult(allItems: List<Any?>?) {
                list = allItems as MutableList<MediaItem>
                removeHidden(list)
            }
        })
        return list
    }

    // Builds the remote path of a category, numbered among the earlier categories with the same title
    fun getCategoryPath(category: MediaItem): String {
        val allTitles = getCategories(category.type, category.groupType)
        val titles = HashSet<String>()
        val title: String
        if (allTitles != null && allTitles.size > 0) for (curItem in allTitles) {
            if (curItem == category) break
            if (curItem.title == category.title) {
                uniqueTitle(titles, curItem.title)
            }
        }
        title = uniqueTitle(titles, category.title)
        return "/" + category.type.getName() + '/' + category.groupType.key + '/' + title + ServerConfig.PLAYLIST_FILE_SUFFIX
    }

    // A simple utility to ensure that two categories with the same name will not be ambiguous for the client
    // A number is added to the end of the title to make it unique, and "/" is replaced by "_"
    fun uniqueTitle(sets: HashSet<String>, title: String): String {
        var candidate = title + "_1"
        var num = 2
        while (sets.contains(candidate)) {
            candidate = "${title}_${num++}"
        }
        sets.add(candidate)
        return candidate.replace("/", "_")
    }

    // Finds the category matching a file name of the form "title_number"
    fun getCategory(mediaType: MediaType, categoryType: CategoryType, fileName: String): MediaItem? {
        val categories = getCategories(mediaType, categoryType)
        if (categories != null && !categories.isEmpty()) {
            val separator = fileName.lastIndexOf("_")
            if (separator < 0) return null
            val title = fileName.substring(0, separator)
            val num = fileName.substring(separator + 1).toIntOrNull() ?: return null
            var count = 0
            for (category in categories) {
                if (category.title.replace("/", "_") == title) {
                    count++
                    if (count == num) return category
                }
            }
        }
        return null
    }

    // Returns the media files of the specified category that pass the existence and file checks
    fun getCategoryItems(category: MediaItem): MutableList<MediaFile>? {
        var list = mRepository.listPlaylistItems(category)
        removeUnplayable(list)
        return list
    }

    fun searchMediaFiles(query: String): List<MediaFile> {
        return mRepository.listMediaByType(query, MediaType.ANY)
    }

    // Loads the saved playlists through the repository callback
    fun getPlaylists(): List<MediaFilter>? {
        var list: List<MediaFilter>? = null
        mRepository.fetchAllAsync(object : MediaDatabase.TypesCallback {
            override fun onTypes(types: List<MediaFilter>) {
                list = types
            }
        })
        return list
    }

    // Get the URL path of a specific playlist to allow the client to play it
    fun getPlaylistPath(playlist: MediaFilter): String {
        return ServerConfig.PLAYLIST_PATH + playlist.getName() + ServerConfig.PLAYLIST_FILE_SUFFIX
    }

    fun findPlaylistByTitle(playlistName: String): MediaFilter? {
        val playlists = getPlaylists()
        if (playlists != null && playlists.size > 0) {
            for (playlist in playlists) {
                if (playlist.getName() == playlistName) return playlist
            }
        }
        return null
    }

    // Loads the entries of a saved playlist through the repository callback
    fun getPlaylistEntries(playlist: MediaFilter): List<PlaylistEntry?>? {
        var entries: List<PlaylistEntry?>? = null
        mRepository.fetchItemsAsync(playlist.getName(), playlist.isBackup(), object : MediaDatabase.ItemsCallback {
            override fun onItemsLoaded(playlistEntries: List<PlaylistEntry>) {
                entries = playlistEntries
            }
        })
        return entries
    }

    // Splits a command path on "/" and drops the empty parts
    fun splitCommand(command: String): List<String> {
        val subpaths = command.split("/").asSequence()
        val actions: MutableList<String> = ArrayList()
        if (subpaths.count() > 0) for (path in subpaths) {
            if (path.length > 0) actions.add(path)
        }
        return actions
    }
}
