/*
 * Turns ID3 genre codes into genre names, and lists the device's decoders for audio or for video.
 * normalizeGenre trims the text and matches it against a bracketed or bare code of up to three
 * digits. It looks the code up in ID3_GENRES, and otherwise falls back to any name after the code
 * or to the trimmed text. getAudioCodecs and getVideoCodecs both call getDecoders with a MIME
 * prefix. getDecoders walks the platform's codec list, skips encoders, and uses describe to turn
 * each matching type's capabilities into text.
 */
package app.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Genre names from ID3 codes, and the device's decoders split into audio and video by the MIME
 * type prefix.
 */
public final class GenreUtils {

    /**
     * ID3v1 genres with the Winamp extensions, by index.
     */
    private static final String[] ID3_GENRES = {
            "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
            "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock",
            "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack",
            "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
            "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
            "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
            "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
            "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
            "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret",
            "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
            "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
            "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin",
            "Revival", "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock",
            "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus",
            "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera", "Chamber Music",
            "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam",
            "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul",
            "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall",
            "Goa", "Drum & Bass", "Club-House", "Hardcore", "Terror", "Indie", "BritPop",
            "Afro-Punk", "Polsk Punk", "Beat", "Christian Gangsta Rap", "Heavy Metal",
            "Black Metal", "Crossover", "Contemporary Christian", "Christian Rock", "Merengue",
            "Salsa", "Thrash Metal", "Anime", "JPop", "Synthpop"
    };

    /**
     * An ID3 numeric genre, "(17)" or "17", becomes its name ("Rock"); other text is kept as is;
     * a null or blank genre gives null.
     */
    public static String normalizeGenre(String genre) {
        // Blank input such as "   " is treated like null, so callers get null rather than an empty
        // name.
        if (genre == null || genre.trim().isEmpty()) {
            return null;
        }
        String text = genre.trim();
        // Groups 1 and 2 come from the "(n)rest" form and group 3 from the bare "n" form. A code
        // of four or more digits, such as "1234", matches neither form and is returned unchanged.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\((\\d{1,3})\\)(.*)$|^(\\d{1,3})$").matcher(text);
        if (m.matches()) {
            // When the match succeeds, exactly one of group 1 and group 3 is set. Three digits at
            // most keeps the value between 0 and 999, so parseInt cannot overflow.
            int index = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(3));
            // A known code wins over any text after it, so "(17)Anything" gives "Rock". Codes past
            // the end of the table, such as "(200)" or "255", fall through to the checks below.
            if (index < ID3_GENRES.length) {
                return ID3_GENRES[index];
            }
            // "(n)Name" with an unknown n keeps the name after the code.
            if (m.group(2) != null && !m.group(2).trim().isEmpty()) {
                return m.group(2).trim();
            }
        }
        // Reached for non-numeric text and for an unknown bare code; for example, "255" comes back
        // as "255".
        return text;
    }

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
        // ALL_CODECS asks for every codec the platform lists, not only the ones meant for regular
        // playback.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            KeyValueList codec = new KeyValueList(info.getName());
            for (String type : info.getSupportedTypes()) {
                // The type is lower-cased before the prefix test, so "Audio/..." still counts. A
                // decoder that handles both audio and video types appears in both lists, each time
                // with only the matching types.
                if (type.toLowerCase().startsWith(mimePrefix)) {
                    codec.add(type, describe(info.getCapabilitiesForType(type)));
                }
            }
            // Decoders with no matching type are left out, so every returned list carries at least
            // one type entry.
            if (!codec.entries.isEmpty()) {
                result.add(codec);
            }
        }
        return result;
    }

    /**
     * Each capability object the codec reports for this type adds its lines; a type with neither
     * kind yields an empty string.
     */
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
