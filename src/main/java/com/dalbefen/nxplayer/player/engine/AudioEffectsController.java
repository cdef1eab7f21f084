/*
 * Wraps the three Android audio effects attached to one audio session (bass boost, equalizer and
 * loudness enhancer) behind AudioEffectControl. The constructor creates each effect on its own and
 * may then restore all of them from preferences through loadSettings, whose keys are namespaced by
 * effect type through typedKey. An effect that failed to create stays null, and its accessors then
 * return a neutral default or do nothing instead of failing. release frees all three and should
 * come last, since it nulls the fields.
 */
package com.dalbefen.nxplayer.player.engine;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;

import java.util.ArrayList;
import java.util.List;

public class AudioEffectsController implements AudioEffectControl {
	/**
	 * The session the effects attach to; they only change the sound of a player that uses this
	 * same session id.
	 */
	private int audioSessionId;
	private BassBoost bassBoost;
	private Equalizer equalizer;
	private LoudnessEnhancer loudnessEnhancer;
	/**
	 * Effect-type values compared with type in typedKey; audioType keeps its default of 0 and
	 * videoType is 1.
	 */
	public static int audioType;
	public static int videoType = 1;
	private int type;
	private Context context;

	public AudioEffectsController(Context context, int audioSessionId,
			int audioEffectType, boolean usePreference) {
		this.type = audioEffectType;
		this.context = context;
		this.audioSessionId = audioSessionId;
		// Each effect is created in its own try, so a device that lacks one effect still gets the
		// others; a failure leaves that field null. Priority 0 is the normal priority.
		try {
			bassBoost = new BassBoost(0, this.audioSessionId);
		} catch (Exception e) {
		}

		try {
			equalizer = new Equalizer(0, this.audioSessionId);
		} catch (Exception e) {
		}

		try {
			loudnessEnhancer = new LoudnessEnhancer(this.audioSessionId);
		} catch (Exception e) {
		}

		// Parse errors in stored values, such as a non-numeric strength, are caught here and only
		// logged, so any settings applied before the failure stay in effect.
		if (usePreference) {
			try {
				loadSettings();
			} catch (Exception e) {
				Log.d("AudioFxController",
						"This device cannot init Audio Effect");
			}
		}
	}

	@Override
	public short getBandCount() {
		return equalizer != null ? equalizer.getNumberOfBands() : 0;
	}

	@Override
	public float getLoudnessGain() {
		return loudnessEnhancer != null ? loudnessEnhancer.getTargetGain() : 0f;
	}

	@Override
	public boolean isEqualizerEnabled() {
		return equalizer != null ? equalizer.getEnabled() : false;
	}

	@Override
	public void setLoudnessEnabled(boolean enable) {
		if (loudnessEnhancer != null) {
			loudnessEnhancer.setEnabled(enable);
		}
	}

	@Override
	public boolean isLoudnessEnabled() {
		return loudnessEnhancer != null ? loudnessEnhancer.getEnabled() : false;
	}

	@Override
	public int getCenterFrequency(short band) {
		return equalizer != null ? equalizer.getCenterFreq(band) : 0;
	}

	@Override
	public void setBandLevel(short band, short level) {
		if (equalizer != null) {
			equalizer.setBandLevel(band, level);
		}
	}

	@Override
	public short getBandLevel(short band) {
		return equalizer != null ? equalizer.getBandLevel(band) : 0;
	}

	@Override
	public void setLoudnessGain(int gain) {
		if (loudnessEnhancer != null) {
			loudnessEnhancer.setTargetGain(gain);
		}
	}

	@Override
	public short[] getBandLevelRange() {
		// Returns null rather than an empty array when there is no equalizer; otherwise a
		// two-element [min, max] range in millibels.
		return equalizer != null ? equalizer.getBandLevelRange() : null;
	}

	/**
	 * Example: with type 1 (videoType), a key "k" becomes "movie.k"; with type 0 it stays "k", so
	 * the two kinds of playback keep separate settings.
	 */
	public String typedKey(String key) {
		return type == audioType ? key : "movie." + key;
	}

	@Override
	public boolean isBassBoostEnabled() {
		return bassBoost != null ? bassBoost.getEnabled() : false;
	}

	@Override
	public String getEqualizerSettings() {
		return equalizer != null ? equalizer.getProperties().toString() : null;
	}

	/**
	 * Applies bass boost, then equalizer, then loudness from preferences. Called directly rather
	 * than through the constructor, a malformed number in the preferences throws
	 * NumberFormatException to the caller.
	 */
	public void loadSettings() {
		setBassBoostEnabled(PrefUtils.getBoolean2(context, typedKey(
				context.getString(R.string.pref_key_audioeffects_enablebassboost)),
						false));
		// The default "1000" is the top of the range that setBassBoostStrength accepts.
		setBassBoostStrength(Short.parseShort(PrefUtils.getString2(context,
				typedKey(context.getString(R.string.pref_key_audioeffects_bassbooststrength)), "1000")));

		setEqualizerEnabled(PrefUtils.getBoolean2(context, typedKey(
				context.getString(R.string.pref_key_audioeffects_enableequalizer)),
						false));
		String settings = PrefUtils.getString2(context, typedKey(
				context.getString(R.string.pref_key_audioeffects_equalizersettings)), "");
		// A saved settings string wins over the preset type. Without one, the stored preset (by
		// default the equalizer's current preset) is applied and the resulting settings string is
		// written back, so later loads take the first branch.
		if (!settings.isEmpty()) {
			applyEqualizerSettings(settings);
		} else if (equalizer != null) {
			Short preset = equalizer.getCurrentPreset();
			usePreset(Short.parseShort(PrefUtils.getString2(context, typedKey(
					context.getString(R.string.pref_key_audioeffects_equalizertype)),
					String.valueOf(preset))));
			PrefUtils.putString(context, typedKey(
					context.getString(R.string.pref_key_audioeffects_equalizersettings)),
					getEqualizerSettings());
		}

		setLoudnessEnabled(PrefUtils.getBoolean2(context, typedKey(
				context.getString(R.string.pref_key_audioeffects_enableloudnessenhancer)),
						false));
		// The gain is stored as text and parsed as an int in millibels; 0 leaves the level
		// unchanged.
		setLoudnessGain(Integer.parseInt(PrefUtils.getString2(context, typedKey(
				context.getString(R.string.pref_key_audioeffects_loudnessenhancergain)), "0")));
	}

	@Override
	public List<String> getPresetNames() {
		// Any failure, including a null equalizer, yields an empty list rather than a partial one.
		List<String> presets = new ArrayList<String>();
		try {
			short number = equalizer.getNumberOfPresets();
			if (number > 0) {
				for (short i = 0; i < number; i++) {
					presets.add(equalizer.getPresetName(i));
				}
			}
		} catch (Exception e) {
			presets.clear();
		}
		return presets;
	}

	@Override
	public void setBassBoostStrength(short strength) {
		// An out-of-range strength is ignored: 1200 leaves the previous strength in place.
		if (bassBoost != null && strength >= 0 && strength <= 1000) {
			bassBoost.setStrength(strength);
		}
	}

	@Override
	public short getBassBoostStrength() {
		// The effect reports a rounded strength, which can differ from the value last set.
		return bassBoost != null ? bassBoost.getRoundedStrength() : 0;
	}

	@Override
	public void setBassBoostEnabled(boolean enable) {
		if (bassBoost != null) {
			bassBoost.setEnabled(enable);
		}
	}

	@Override
	public void setEqualizerEnabled(boolean enable) {
		if (equalizer != null) {
			equalizer.setEnabled(enable);
		}
	}

	/**
	 * Afterwards every accessor returns its default, and a second call does nothing.
	 */
	public void release() {
		if (bassBoost != null) {
			bassBoost.release();
			bassBoost = null;
		}
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
		if (loudnessEnhancer != null) {
			loudnessEnhancer.release();
			loudnessEnhancer = null;
		}
	}

	@Override
	public void usePreset(short presetPos) {
		// A preset index outside [0, number of presets) is ignored.
		if (equalizer != null && presetPos >= 0
				&& presetPos < equalizer.getNumberOfPresets()) {
			equalizer.usePreset(presetPos);
		}
	}

	public void applyEqualizerSettings(String eqSettings) {
		if (equalizer != null) {
			// The string must be in the form produced by getEqualizerSettings; otherwise the
			// Settings constructor throws.
			equalizer.setProperties(new Equalizer.Settings(eqSettings));
		}
	}
}
