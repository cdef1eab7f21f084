/*
 * Declares the audio-effect operations a player screen can call: equalizer bands and presets, bass
 * boost and loudness gain, each with an enable flag, plus a text form of the equalizer settings
 * for saving and restoring.
 */
package com.dalbefen.nxplayer.player.engine;

import java.util.List;

public interface AudioEffectControl {

    short getBandCount();

    float getLoudnessGain();

    boolean isEqualizerEnabled();

    void setLoudnessEnabled(boolean enable);

    boolean isLoudnessEnabled();

    int getCenterFrequency(short bandIndex);

    void setBandLevel(short bandIndex, short bandLevel);

    short getBandLevel(short bandIndex);

    void setLoudnessGain(int gain);

    short[] getBandLevelRange();

    boolean isBassBoostEnabled();

	String getEqualizerSettings();

    List<String> getPresetNames();

    void setBassBoostStrength(short strength);

    short getBassBoostStrength();

    void setBassBoostEnabled(boolean enable);

    void setEqualizerEnabled(boolean enable);

    void usePreset(short preset);
}
