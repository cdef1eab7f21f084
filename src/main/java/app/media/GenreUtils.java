package app.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's decoders, split into audio and video by the MIME type prefix.
 */
public final class GenreUtils {

    public static List<KeyValueList> getAudioCodecs(Context context) {
        return getDecoders("audio/");
    }

    public static List<KeyValueList> getVideoCodecs(Context context) {
        return getDecoders("video/");
    }

    /**
     * One list per decoder that handles a type with the prefix: the codec name, then one entry per
     * such MIME type with its capabilities as text.
     */
    private static List<KeyValueList> getDecoders(String mimePrefix) {
        List<KeyValueList> result = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            KeyValueList codec = new KeyValueList(info.getName());
            for (String type : info.getSupportedTypes()) {
                if (type.toLowerCase().startsWith(mimePrefix)) {
                    codec.add(type, describe(info.getCapabilitiesForType(type)));
                }
            }
            if (!codec.entries.isEmpty()) {
                result.add(codec);
            }
        }
        return result;
    }

    private static String describe(MediaCodecInfo.CodecCapabilities caps) {
        StringBuilder text = new StringBuilder();
        MediaCodecInfo.AudioCapabilities audio = caps.getAudioCapabilities();
        if (audio != null) {
            text.append("Channels: ").append(audio.getMaxInputChannelCount())
                    .append("\nBitrate: ").append(audio.getBitrateRange());
        }
        MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
        if (video != null) {
            text.append("Width: ").append(video.getSupportedWidths())
                    .append("\nHeight: ").append(video.getSupportedHeights())
                    .append("\nBitrate: ").append(video.getBitrateRange());
        }
        return text.toString();
    }
}
