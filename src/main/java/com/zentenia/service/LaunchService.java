/*
 * Turns three launcher item names into fragment replacements, opening "color", "blur" or
 * "background_eraser" with the current image URIs; any other name does nothing but is still
 * reported handled. It has no filter presets, highlight view or state to clear.
 */
package com.zentenia.service;

import android.util.Log;

import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.app_photoeditor.activities.OnReplaceFragment;
import com.zentenia.core.Preset;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.service.base.BaseService;
import com.zentenia.sticker.DrawableHighlightView;

import java.util.ArrayList;

public class LaunchService extends BaseService {

	private OnReplaceFragment onReplaceFragment;

	public LaunchService(ChooseProcessingFragment chooseProcessing, OnReplaceFragment onReplaceFragment, PanelManager panelManager, String action, String actionGroup) {
		// Dependencies go through the base class setters; onReplaceFragment may be null, and then
		// selections do nothing.
		setChooseProcessing(chooseProcessing);
		this.onReplaceFragment = onReplaceFragment;
		setPanelManager(panelManager);
		setAction(action);
		setActionGroup(actionGroup);
	}

	@Override
	public ButtonPanel.OnItemListener getOnItemListener() {
		return new ButtonPanel.OnItemListener() {
			@Override
			public boolean onItemSelected(LauncherItemView item, String name, boolean lock) {
				// name must not be null, since equals is called on it.
				Log.d("NewButtons", "setEffectName = " + name);

				if (onReplaceFragment != null) {
					// The checks are independent ifs, but the names differ, so at most one
					// replacement runs per selection.
					if (name.equals("item_color_touch")) {
						onReplaceFragment.onReplace("color", null, chooseProcessing.imgUris, true, false);
					}

					if (name.equals("item_blur_camera")) {
						onReplaceFragment.onReplace("blur", null, chooseProcessing.imgUris, true, false);
					}

					if (name.equals("item_cut_paste_photo")) {
						onReplaceFragment.onReplace("background_eraser", null, chooseProcessing.imgUris, true, false);
					}
				}

				// True is returned for every name, matched or not.
				return true;
			}

			@Override
			public void onLockedItemSelected(String name, LauncherItemView actionLauncherItemView) {
			}
		};
	}

	@Override
	public ArrayList<Preset> getFilterPreset() {
		// Null rather than an empty list, so callers must handle null for this service.
		return null;
	}

	@Override
	public String getName() {
		return "EffectsService";
	}

	@Override
	public void clear() {

	}

	@Override
	public DrawableHighlightView getHighlightView() {
		return null;
	}

	@Override
	public void setDrawableHighlightView(DrawableHighlightView currentHighlightView) {

	}
}
