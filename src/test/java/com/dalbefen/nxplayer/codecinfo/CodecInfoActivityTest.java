/*
 * Checks that the codec information page lists only decoders, with the audio decoder ahead of the
 * video decoder. The test registers three fake codecs with Robolectric's codec list: an AAC
 * decoder, an AVC decoder and an AVC encoder. It clears the platform's cached codec lists so the
 * activity sees them, then starts the activity and reads the text view that holds the listing.
 */
package com.dalbefen.nxplayer.codecinfo;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.widget.TextView;

import com.dalbefen.ffplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CodecInfoActivityTest {

    @Test
    public void listsAudioThenVideoDecoders() {
        // An audio-only decoder. Its AAC format yields the MIME type "audio/mp4a-latm", which the
        // assertion further down looks for.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build())
                .build());
        // A video decoder needs profile levels and colour formats on its capabilities. An empty
        // profile array and one flexible YUV format are enough to build it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The encoder flag is set on both the codec info and its capabilities, so the codec counts
        // as an encoder in both places. The page must leave it out.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).setIsEncoder(true).build())
                .build());

        // The App's start read the (then empty) codec list, which the platform keeps.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        // Both cached lists are cleared, so whichever one the activity reads is rebuilt from the
        // three codecs added above.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        CodecInfoActivity activity = Robolectric.buildActivity(CodecInfoActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.textCodecInfo)).getText().toString();
        // Comparing positions in the page text checks the order: the AAC decoder has to be found,
        // and the AVC decoder has to appear after it.
        int audio = text.indexOf("test.aac.decoder");
        int video = text.indexOf("test.avc.decoder");
        // Passing the whole text as the message prints the page when the assertion fails.
        assertTrue(text, audio >= 0 && video > audio);
        assertTrue(text.contains("audio/mp4a-latm") && text.contains("video/avc"));
        // No occurrence of "encoder" anywhere proves that "test.avc.encoder" was skipped. It also
        // means no other label on the page may contain that word.
        assertTrue(!text.contains("encoder"));
    }
}
