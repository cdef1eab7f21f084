/*
 * Shows a dialog with three tabs (bass boost, equalizer, loudness enhancer) that take their
 * starting state from an AudioEffectControl. Each user change is pushed into the effect control
 * and saved with PrefUtils. Before each write, a handler re-fetches the control from the optional
 * AudioEffectsProvider, if one is set, so the change reaches whatever control the provider returns
 * at that moment. Preference keys are the string resources as-is for the audio media type and
 * prefixed with "movie." otherwise, so audio and video keep separate settings. Instances must come
 * from newInstance so that effects is set before onCreate runs.
 */
package com.dalbefen.nxplayer.player;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.media.PrefUtils;
import app.media.ViewUtils;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.engine.AudioEffectControl;

import java.util.ArrayList;
import java.util.List;

public class AudioEffectsDialogFragment extends DialogFragment {

	/**
	 * Values for the mediaType passed to newInstance; getPrefKey compares only against
	 * audioMediaType, so any other value selects the "movie." keys.
	 */
	public static int videoMediaType = 1;
	public static int audioMediaType = 0;

	private TabHost tabHost; 
	private int mediaType;
	private AudioEffectControl effects;
	/**
	 * Ignores the first onItemSelected callback, which the spinner fires when its initial
	 * selection is applied; without it, opening the dialog would call usePreset and overwrite the
	 * stored band levels with the preset's.
	 */
	private boolean skipSelection = true;
	private AudioEffectsProvider effectsProvider = null;
	
	/**
	 * Caps the visible equalizer bands at 7, the length of each id array below; bands past that
	 * are neither shown nor adjustable.
	 */
	private int maxBandCount = 7;
	
	/**
	 * Parallel arrays: entry i of each names the row, label and seek bar of band i.
	 */
	private static int[] bandRowIds = new int[] {
		R.id.tablerow_band0, R.id.tablerow_band1, R.id.tablerow_band2, R.id.tablerow_band3,
		R.id.tablerow_band4, R.id.tablerow_band5, R.id.tablerow_band6 };
	private static int[] bandLabelIds = new int[] {
		R.id.textview_band0, R.id.textview_band1, R.id.textview_band2, R.id.textview_band3,
		R.id.textview_band4, R.id.textview_band5, R.id.textview_band6 };
	private static int[] bandSeekBarIds = new int[] {
		R.id.seekbar_band0, R.id.seekbar_band1, R.id.seekbar_band2, R.id.seekbar_band3,
		R.id.seekbar_band4, R.id.seekbar_band5, R.id.seekbar_band6 };
	
	/**
	 * Uses getContext, so it only works while the fragment is attached; a resource string "k"
	 * yields "k" for audio and "movie.k" for any other media type.
	 */
	private String getPrefKey(int id)
	{
		String key = getContext().getString(id);
		if (mediaType == audioMediaType)
			return key;
		else
			return "movie." + key;
	}
	
	/**
	 * Returns false for a null control without touching it, and true only when the control reports
	 * at least one preset name.
	 */
	public static boolean hasPresets(AudioEffectControl effects)
	{
		if (effects != null)
		{
			if (effects.getPresetNames().size() > 0)
				return true;
		}
		return false;
	}
	
	public static AudioEffectsDialogFragment newInstance(AudioEffectControl effects, int mediaType)
	{
		AudioEffectsDialogFragment fragment = new AudioEffectsDialogFragment();
		fragment.init(effects, mediaType);
		return fragment;
	}
	
	/**
	 * The switch enables the strength bar and the effect; the bar runs 0..1000 and its value is
	 * stored as a decimal string.
	 */
	private void setupBassBoost(View view)
	{
		final Switch sBassBoost = (Switch)view.findViewById(R.id.switch_bassboost);
		final SeekBar sbBassBoostStrength = (SeekBar)view.findViewById(R.id.seekbar_bassbooststrength);
		// The starting state is read from the control, not from preferences.
		boolean flag = effects.isBassBoostEnabled();
		sBassBoost.setChecked(flag);
		if (flag)
		{
			sBassBoost.setText(getContext().getString(R.string.on));
		}
		else
		{
			sBassBoost.setText(getContext().getString(R.string.off));
		}
		
		sBassBoost.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean checked) {
				if (checked)
				{
					sBassBoost.setText(getContext().getString(R.string.on));
				}
				else
				{
					sBassBoost.setText(getContext().getString(R.string.off));
				}
				sbBassBoostStrength.setEnabled(checked);
				// Errors from the provider or the control are swallowed, and the preference is
				// still written, so the choice is saved even when applying it fails.
				try
				{
					if (effectsProvider != null)
					{
						effects = effectsProvider.getAudioEffects();
					}
					if (effects != null)
					{
						effects.setBassBoostEnabled(checked);
					}
				}
				catch (Exception ex)
				{
				}
				
				PrefUtils.putBoolean(
					getContext(), 
					getPrefKey(R.string.pref_key_audioeffects_enablebassboost),
					checked
				);
			}
		});
		
		sbBassBoostStrength.setEnabled(flag);
		// setMax comes before setProgress so a strength above the default maximum of 100 is not
		// clamped when it is first shown.
		sbBassBoostStrength.setMax(1000);
		sbBassBoostStrength.setProgress(effects.getBassBoostStrength());
		sbBassBoostStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				try
				{
					if (effectsProvider != null)
					{
						effects = effectsProvider.getAudioEffects();
					}
					if (effects != null)
					{
						// The 0..1000 range fits in a short; a progress of 750 is saved as "750".
						effects.setBassBoostStrength((short)progress);
					}
					
				}
				catch (Exception ex)
				{
				}
				
				PrefUtils.putString(
					getContext(), 
					getPrefKey(R.string.pref_key_audioeffects_bassbooststrength),
					String.valueOf(progress)
				);
			}
		});
	}
	
	/**
	 * Wires the equalizer switch, one seek bar per band and the preset spinner; the bars map level
	 * to progress by subtracting the range minimum.
	 */
	private void setupEqualizer(View view)
	{
		final Switch sEqualizer = (Switch)view.findViewById(R.id.switch_equalizer);
		final Spinner spEqualizerPreset = (Spinner)view.findViewById(R.id.spinner_equalizerpreset);
		
		// The range is [min, max]; for example, with -1500..1500 a bar gets max 3000, and a band
		// level of 300 shows as progress 1800.
		short minDb = effects.getBandLevelRange()[0];
		short maxDb = effects.getBandLevelRange()[1];
	
		// Holds the shown band bars so that the switch can enable them and a preset choice can
		// refresh them.
		final List<SeekBar> bandSeekBars = new ArrayList<SeekBar>();
		
		boolean flag = effects.isEqualizerEnabled();
		sEqualizer.setChecked(flag);
		if (flag)
		{
			sEqualizer.setText(getContext().getString(R.string.on));
		}
		else
		{
			sEqualizer.setText(getContext().getString(R.string.off));
		}
		
		sEqualizer.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean checked) {
				if (checked)
				{
					sEqualizer.setText(getContext().getString(R.string.on));
				}
				else
				{
					sEqualizer.setText(getContext().getString(R.string.off));
				}
				spEqualizerPreset.setEnabled(checked);
				for (SeekBar seekBar : bandSeekBars)
				{
					seekBar.setEnabled(checked);
				}
				
				try
				{
					if (effectsProvider != null)
					{
						effects = effectsProvider.getAudioEffects();
					}
					if (effects != null)
					{
						effects.setEqualizerEnabled(checked);
					}
				}
				catch (Exception ex)
				{
				}
				
				PrefUtils.putBoolean(
					getContext(), 
					getPrefKey(R.string.pref_key_audioeffects_enableequalizer),
					checked
				);
			}
		});
		
		//
		// Setup equalizer bands and load current settings
		//
		short bandCount = effects.getBandCount();
		if (bandCount > maxBandCount) bandCount = (short)maxBandCount;
		
		for (int index = 0; index < bandCount; index++)
		{
			final short bandIndex = (short)index;
			TableRow trBand = (TableRow)view.findViewById(bandRowIds[bandIndex]);
			trBand.setVisibility(View.VISIBLE);
			
			TextView tvBandLabel = (TextView)view.findViewById(bandLabelIds[bandIndex]);
			// Dividing by 1000 gives Hz, as the labels show: 60000 gives "60 Hz", 14000000 gives
			// "14 kHz" and 3600000 gives "3.6 kHz".
			int frequency = effects.getCenterFrequency(bandIndex);
			int frequencyKhz = frequency / 1000;
			if (frequencyKhz < 1000)
				tvBandLabel.setText(frequencyKhz + " Hz");
			else
			{
				// Whole kHz values print without a decimal part.
				if ((frequencyKhz % 1000) == 0)
					tvBandLabel.setText((frequencyKhz / 1000) + " kHz");
				else
					tvBandLabel.setText((double)frequencyKhz / 1000 + " kHz");
			}
			
			SeekBar sbBand = (SeekBar)view.findViewById(bandSeekBarIds[bandIndex]);
			sbBand.setEnabled(flag);
			bandSeekBars.add(sbBand);
			
			// Final copy of the minimum, which the listener adds back to the progress to get a
			// level.
			final short level = minDb;
			
			bandSeekBars.get(index).setMax(maxDb - minDb);
			bandSeekBars.get(index).setProgress(effects.getBandLevel(bandIndex) - minDb);
			bandSeekBars.get(index).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					try
					{
						if (effectsProvider != null)
						{
							effects = effectsProvider.getAudioEffects();
						}
						if (effects != null)
						{
							// The level is read back after setting, and the bar is moved to it, so
							// the bar shows what the control actually applied.
							effects.setBandLevel(bandIndex, (short)(level + progress));
							seekBar.setProgress(effects.getBandLevel(bandIndex) - level);
							
							// The whole settings string is saved after every band change, but only
							// when a control is present, unlike the switch and gain handlers.
							PrefUtils.putString(
								getContext(), 
								getPrefKey(R.string.pref_key_audioeffects_equalizersettings),
								effects.getEqualizerSettings()
							);
						}	
					}
					catch (Exception ex)
					{
					}
				}
			});
		}
		
		// Setup presets spinner and load current settings
		
		spEqualizerPreset.setEnabled(flag);
		List<String> presetList = effects.getPresetNames();
		// The preset index is stored as a string, defaulting to "0"; a non-numeric value throws
		// here and is caught in setupTabs, which leaves the rest of the setup undone.
		short index = Short.parseShort(PrefUtils.getString2(
			getContext(),
			getPrefKey(R.string.pref_key_audioeffects_equalizertype),
			"0"));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
            getContext(), R.layout.wg_spinner_item, presetList);
		dataAdapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
		
		spEqualizerPreset.setAdapter(dataAdapter);
		// The selection is set before the listener is attached; the callback that follows is the
		// one skipSelection consumes.
		spEqualizerPreset.setSelection(index);
		spEqualizerPreset.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				if (skipSelection)
				{
					skipSelection = false;
					return;
				}
				
				try
				{
					if (effectsProvider != null)
					{
						effects = effectsProvider.getAudioEffects();
					}
					if (effects != null)
					{
						// After the preset is applied, each bar is moved to the control's new
						// level; each move also triggers that band's listener, which writes the
						// same level back.
						effects.usePreset((short)position);
						for (int index = 0; index < bandSeekBars.size(); index++)
						{
							bandSeekBars.get(index).setProgress(effects.getBandLevel((short)index) - minDb);
						}
						
						// Both the preset position and the resulting band settings are saved, so
						// either can be restored.
						PrefUtils.putString(
							getContext(), 
							getPrefKey(R.string.pref_key_audioeffects_equalizertype), 
							String.valueOf(position)
						);
						
						PrefUtils.putString(
							getContext(), 
							getPrefKey(R.string.pref_key_audioeffects_equalizersettings),
							effects.getEqualizerSettings()
						);
					}
				}
				catch (Exception ex)
				{	
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Same pattern as bass boost; the gain bar runs 0..10000 and its value is stored as a decimal
	 * string.
	 */
	private void setupLoudnessEnhancer(View view)
	{
		final Switch sLoudnessEnhancer = (Switch)view.findViewById(R.id.switch_loudnessenhancer);
		final SeekBar sbLoudnessEnhancer = (SeekBar)view.findViewById(R.id.seekbar_loudnessenhancer);
		
		final boolean flag = effects.isLoudnessEnabled();
		sLoudnessEnhancer.setChecked(flag);
		if (flag)
		{
			sLoudnessEnhancer.setText(getContext().getString(R.string.on));
		}
		else
		{
			sLoudnessEnhancer.setText(getContext().getString(R.string.off));
		}
		
		sLoudnessEnhancer.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean checked) {
				if (checked)
				{
					sLoudnessEnhancer.setText(getContext().getString(R.string.on));
				}
				else
				{
					sLoudnessEnhancer.setText(getContext().getString(R.string.off));
				}
				sbLoudnessEnhancer.setEnabled(checked);
				
				try
				{
					if (effectsProvider != null)
					{
						effects = effectsProvider.getAudioEffects();
					}
					if (effects != null)
					{
						effects.setLoudnessEnabled(checked);
					}
				}
				catch (Exception ex)
				{
				}
				
				PrefUtils.putBoolean(
					getContext(), 
					getPrefKey(R.string.pref_key_audioeffects_enableloudnessenhancer),
					checked
				);
			}
		});
		
		sbLoudnessEnhancer.setEnabled(flag);
		sbLoudnessEnhancer.setMax(10000);
		// Converts the gain to int and then to short; the 0..10000 bar range fits in a short.
		sbLoudnessEnhancer.setProgress((short)(int)effects.getLoudnessGain());
		sbLoudnessEnhancer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				try
				{
					if (effectsProvider != null)
					{
						effects = effectsProvider.getAudioEffects();
					}
					if (effects != null)
					{
						effects.setLoudnessGain(progress);
					}
				}
				catch (Exception ex)
				{
				}
				
				PrefUtils.putString(
					getContext(), 
					getPrefKey(R.string.pref_key_audioeffects_loudnessenhancergain),
					String.valueOf(progress)
				);
			}
		});
	}
	
	/**
	 * Called only from newInstance; nothing is saved in arguments or instance state, so a
	 * recreated fragment has a null control and closes in onCreate.
	 */
	private void init(AudioEffectControl effects, int mediaType)
	{
		this.effects = effects;
		this.mediaType = mediaType;
	}
	
	/**
	 * Each tab is added and then its controls are wired, so an exception stops the later tabs; the
	 * close button is wired after the try block and still works.
	 */
	private void setupTabs(View view)
	{
		TabHost.TabSpec tabSpec;
		
		try
		{
			tabHost = (TabHost)view.findViewById(R.id.tabhost);
			tabHost.setup();
			
			tabSpec = tabHost.newTabSpec(getString(R.string.bassboost));
			tabSpec.setContent(R.id.tab1).setIndicator(getString(R.string.bassboost));
			tabHost.addTab(tabSpec);
			setupBassBoost(view);
			
			tabSpec = tabHost.newTabSpec(getString(R.string.equalizer));
			tabSpec.setContent(R.id.tab2).setIndicator(getString(R.string.equalizer));
			tabHost.addTab(tabSpec);
			setupEqualizer(view);

			tabSpec = tabHost.newTabSpec(getString(R.string.loudnessenhancer));
			tabSpec.setContent(R.id.tab3).setIndicator(getString(R.string.loudnessenhancer));
			tabHost.addTab(tabSpec);
			setupLoudnessEnhancer(view);
			
			// Clears the default padding of each tab indicator.
			for (int index = 0; index < tabHost.getTabWidget().getChildCount(); index++) 
			{ 
			    tabHost.getTabWidget().getChildAt(index).setPadding(0, 0, 0, 0);
			} 			

		}
		catch (Exception ex)
		{
		}
		
		Button bClose = (Button)view.findViewById(R.id.button_close);
		bClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system, the dialog has no effect control to show, so it closes.
		if (effects == null) {
			// With showsDialog false, onCreateDialog, which needs the control, is not run.
			setShowsDialog(false);
			dismiss();
		}
	}

	/**
	 * Inflates the layout with no parent, since the AlertDialog hosts it, wires the tabs, and dims
	 * the dialog before returning it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View rootView = inflater.inflate(R.layout.fm_dialog_audioeffect, null);
		setupTabs(rootView);
		
		builder.setTitle(R.string.audioeffects);
	    builder.setView(rootView);
	    
    	AlertDialog dialog = builder.create();
    	ViewUtils.dimDialog(dialog);

    	return dialog;
	}

	/**
	 * Supplies the current control before every write; a null return skips the effect call, though
	 * most handlers still save the preference.
	 */
	public interface AudioEffectsProvider
	{
		public AudioEffectControl getAudioEffects();
	}
	
	/**
	 * Optional; without a provider the handlers keep using the control given to newInstance.
	 */
	public void setEffectsProvider(AudioEffectsProvider provider)
	{
		this.effectsProvider = provider;
	}
}
