/*
 * Builds one HTML summary of the device's audio codecs and then its video codecs, and shows it in
 * a single TextView. The text is built in onActivityCreated, which runs after onCreateView has
 * inflated the layout, so getView() already returns the inflated view. Each codec group gets a
 * heading, and each entry gets a MIME-type line followed by its value.
 */
package com.dalbefen.nxplayer.codecinfo;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.media.GenreUtils;
import app.media.KeyValueList;

import com.dalbefen.ffplayer.R;

import java.util.List;

public class CodecInfoFragment extends Fragment {

    /**
     * Everything is concatenated into one string: a title, then for each group a heading and for
     * each entry a MIME-type line plus its value. A null or empty list contributes nothing.
     */
    private void showCodecInfo() {
      TextView textCodecInfo =
        getView().findViewById(R.id.textCodecInfo);
      String codecInfo = "<h3>"
        + getString(R.string.codecinfo_title) + "</h3><br><div>";
      List<KeyValueList> audioList = GenreUtils.getAudioCodecs(getContext());
      if (audioList != null && audioList.size() > 0) {
          for (KeyValueList keyValues : audioList) {
              codecInfo += "<h4>" + keyValues.name + "</h4>";
              for (KeyValueList.Entry entry : keyValues.entries) {
                codecInfo += getString(R.string.mimetype) + ": "
                    + entry.key + "<br>";
                codecInfo += entry.value + "<br>";
                codecInfo += "<div>";
              }
          }
      }
      List<KeyValueList> videoList = GenreUtils.getVideoCodecs(getContext());
      if (videoList != null && videoList.size() > 0) {
          for (KeyValueList keyValues : videoList) {
              codecInfo += "<h4>" + keyValues.name + "</h4>";
              for (KeyValueList.Entry entry : keyValues.entries) {
                codecInfo += getString(R.string.mimetype) + ": "
                    + entry.key + "<br>";
                codecInfo += entry.value + "<br>";
                codecInfo += "<div>";
              }
          }
      }
      // Entry values may span several lines, and the HTML parser ignores plain newlines, so each
      // newline is turned into a <br> tag first.
      codecInfo = codecInfo.replaceAll("\n", "<br>");
      // Html.fromHtml(String, int) exists only from API 24 (N); older releases fall back to the
      // single-argument form.
      textCodecInfo.setText(
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? Html.fromHtml(codecInfo, Html.FROM_HTML_MODE_LEGACY)
        : Html.fromHtml(codecInfo));
    }

    static CodecInfoFragment newInstance() {
        return new CodecInfoFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showCodecInfo(); // Show Codec information.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fm_codecinfo, container, false);
    }
}
