/*
 * Picks audio, video or image playback from the launching intent, stops the audio playback
 * service, sets a matching theme and hosts one player fragment tagged "allplayer".
 * resolveMediaType checks the MIME type first, then falls back to the file name or the first
 * playlist entry. Its result is stored in mediaType, which onCreate and onKeyUp both use to choose
 * the fragment. Key-up events go to the fragment of that type and touch events to the video
 * fragment when there is one, and the base activity handles whatever they decline.
 */
package com.dalbefen.nxplayer.player

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.base.BaseActivity
import app.media.MediaType
import app.media.MediaUtils
import app.playlist.PlaylistEntry
import app.playlist.M3uPlaylist
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService
import com.dalbefen.nxplayer.player.audio.AudioPlayerFragment
import com.dalbefen.nxplayer.player.image.ImagePlayerFragment
import com.dalbefen.nxplayer.player.video.VideoPlayerFragment
import java.io.File

class AllPlayerActivity : BaseActivity() {
    private var audioFragment: AudioPlayerFragment? = null
    private var videoFragment: VideoPlayerFragment? = null
    private var imageFragment: ImagePlayerFragment? = null
    private val requestCode = 4001
    /**
     * Starts as VIDEO and is replaced in onCreate before any fragment or key handling reads it.
     */
    private var mediaType: MediaType = MediaType.VIDEO

    /**
     * Returns true when read permission is already granted; otherwise it asks the user and returns
     * false, and the answer arrives later through the permission result callback with this
     * requestCode.
     */
    private fun checkStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf("android.permission.READ_EXTERNAL_STORAGE"),
                requestCode)
            return false
        }
        return true
    }

    /**
     * Only ACTION_VIEW intents with a URI are examined; any other intent ends as VIDEO. For
     * example, MIME "audio/mpeg" gives AUDIO, while a null MIME with a path ending in a playlist
     * name takes the type of the first entry's path.
     */
    private fun resolveMediaType(): MediaType {
        val intent = intent
        val action = intent.action
        val mimeType = intent.type
        val uri = intent.data
        var type = MediaType.ANY
        if (Intent.ACTION_VIEW == action && uri != null) {
            val scheme = uri.scheme
            type = getMediaTypeFromMime(mimeType)
            if (type == MediaType.ANY) {
                var path = MediaUtils.uriToPath(uri)
                // For content URIs the path from uriToPath is replaced by the display name, so the
                // extension checks below use the name the provider reports.
                if (ContentResolver.SCHEME_CONTENT == scheme) path = MediaUtils.getDisplayName(this, uri)
                if (MediaUtils.isM3uPlaylist(path)) {
                    // Only the returned entry's path decides the type; if no entry comes back,
                    // type stays ANY and becomes VIDEO below.
                    val item: PlaylistEntry? = if (ContentResolver.SCHEME_CONTENT == scheme) M3uPlaylist.readPlaylist(this, uri) else M3uPlaylist.readPlaylistFile(File(path))
                    if (item != null) {
                        type = MediaUtils.resolvePathMediaType(item.path)
                    }
                } else {
                    type = MediaUtils.resolvePathMediaType(path)
                }
            }
            // HEIC and HEIF are probed from the data string even though the MIME check already
            // gave IMAGE, so the probe's answer replaces it.
            if (mimeType == "image/heic" || mimeType == "image/heif") {
                type = MediaUtils.probeMediaType(intent.dataString)
            }
        }
        // Any result outside the three playable types, including ANY, becomes VIDEO, so onCreate
        // always has one of the three fragments to add.
        if ((type != MediaType.AUDIO) && (type != MediaType.VIDEO) && (type != MediaType.IMAGE)) {
            type = MediaType.VIDEO
        }
        return type
    }

    /**
     * Substrings are tested in the order audio, video, image, so "image/gif" maps to VIDEO; a null
     * or unmatched type gives ANY and leaves the choice to the path.
     */
    private fun getMediaTypeFromMime(mimeType: String?): MediaType {
        if (mimeType == null) return MediaType.ANY
        return when {
            mimeType.contains("audio") -> MediaType.AUDIO
            mimeType.contains("video") -> MediaType.VIDEO
            mimeType.contains("image") -> if (mimeType.contains("gif")) MediaType.VIDEO else MediaType.IMAGE
            else -> MediaType.ANY
        }
    }

    private fun stopAudioService(context: Context) {
        // Stop the audio playback service
        val intent = Intent(context, AudioPlaybackService::class.java)
        // The service receives this action through startService rather than being stopped with
        // stopService.
        intent.action = "com.dalbefen.ffplayer.player.STOP_SERVICE"
        context.startService(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkStoragePermission()
        stopAudioService(this)
        // The type must be known before setTheme and setContentView below, so the layout is
        // inflated under the matching theme.
        mediaType = resolveMediaType()
        when (mediaType) {
            MediaType.AUDIO -> setTheme(R.style.AppTheme_Dark_NoActionBar_AudioPlayer)
            MediaType.VIDEO -> setTheme(R.style.AppTheme_Dark_NoActionBar_Fullscreen_VideoPlayer)
            MediaType.IMAGE -> setTheme(R.style.AppTheme_Dark_NoActionBar_Fullscreen_ImagePlayer)
            else -> Unit
        }
        setContentView(R.layout.activity_container)
        if (mediaType == MediaType.IMAGE || mediaType == MediaType.VIDEO) {
            // Prevent screen from dimming on inactivity
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // After recreation the fragment manager restores the fragment, so none is added again. The
        // fragment fields are then taken from the restored fragment.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            when (mediaType) {
                MediaType.AUDIO -> {
                    audioFragment = AudioPlayerFragment.newInstance()
                    fragmentTransaction.add(R.id.contentFragment, audioFragment!!, "allplayer")
                }
                MediaType.VIDEO -> {
                    videoFragment = VideoPlayerFragment.newInstance()
                    fragmentTransaction.add(R.id.contentFragment, videoFragment!!, "allplayer")
                }
                MediaType.IMAGE -> {
                    imageFragment = ImagePlayerFragment.newInstance()
                    fragmentTransaction.add(R.id.contentFragment, imageFragment!!, "allplayer")
                }
                else -> Unit
            }
            fragmentTransaction.commit()
        } else {
            val restored = supportFragmentManager.findFragmentByTag("allplayer")
            // The safe casts leave the two fields that do not match the restored fragment null.
            audioFragment = restored as? AudioPlayerFragment
            videoFragment = restored as? VideoPlayerFragment
            imageFragment = restored as? ImagePlayerFragment
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (mediaType) {
            // Each type uses a different fragment method; the event is consumed only when that
            // method returns true.
            MediaType.AUDIO -> if (audioFragment?.handleMediaKey(keyCode, event) == true) return true
            MediaType.VIDEO -> if (videoFragment?.handleBackKey(keyCode, event) == true) return true
            MediaType.IMAGE -> if (imageFragment?.onCenterKey(keyCode, event) == true) return true
            else -> Unit
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only the video fragment is asked; for audio or image playback videoFragment is null and
        // the event falls through to super.
        if (videoFragment?.onTouchShowControls(event) == true) return true
        return super.onTouchEvent(event)
    }
}
