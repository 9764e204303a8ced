/*
 * Lets the user pick a background from a grid and place their photo inside it, then turns that
 * placement into a BackgroundStickerFilter. A grid click installs a processing callback and starts
 * processing; on success it either asks for the user's own photo, which returns through
 * onBitmapReady, or goes straight to prepareFaceInHole. prepareFaceInHole loads the background and
 * photo into the faceInHole view and shows the OK/Cancel panel. OK queues this service and clears
 * the cached filter, so getFilterPreset rebuilds it from the view's current geometry.
 * backgroundName, fullPath, brightness and categoryCount are shared across these steps, so
 * prepareFaceInHole must run before getFilterPreset.
 */
package com.zentenia.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.filters.BackgroundStickerFilter;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.bars.BarTypes;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackgroundService extends ShapeService implements ImageLoadTask.OnCompleteListener {

	/**
	 * Cached result of getFilterPreset; while non-null it is returned as is, and onOK sets it to
	 * null to force a rebuild.
	 */
	private BackgroundStickerFilter filter;
	private String backgroundName;

	/**
	 * True only for a background chosen from the user's own photos, whose absolute path is then
	 * kept; grid backgrounds have their assets prefix stripped instead.
	 */
	private boolean fullPath = false;
	/**
	 * Item count of the "Background" panel, recorded in prepareFaceInHole; onOK goes up a panel
	 * level only when it is above 1.
	 */
	private int categoryCount = 0;

	/**
	 * Passed unchanged to the filter unless the OPACITY bar changes it in onChange.
	 */
	private float brightness = 50.0f;
	private float hue = 0;
	private float saturation = 1.0f;
	private float temperature = 0.0f;

	public BackgroundService(ChooseProcessingFragment chooseProcessing, ImageViewTouch imageViewTouch, PanelManager panelManager, String action, String actionGroup) {
		super(chooseProcessing, imageViewTouch, panelManager, action, actionGroup);
	}

	final GridPagerPanel.OnGridItemClickListener onGridItemClickListener = new GridPagerPanel.OnGridItemClickListener() {
		@Override
		public void onClick(final String buttonName, final LauncherItemView item, final boolean lock) {
			// The callback is installed before processImage is called below, so this click is
			// handled in onSuccess after processing finishes.
			chooseProcessing.setOnProcessingCallback(new ProcessingCallback() {
				@Override
				public void onStart() {

				}

				@Override
				public void onBitmapCreated(Bitmap bitmap) {

				}

				@Override
				public void onSuccess(String path) {
					// The user's-own-background item registers this service as the load listener
					// and opens the photo picker; the chosen file arrives in onBitmapReady.
					if (buttonName.endsWith("your_background.png")) {
						chooseProcessing.setOnCompleteListener(BackgroundService.this);
						chooseProcessing.selectYourPhoto();
					} else {
						fullPath = false;
						prepareFaceInHole(buttonName, item, lock);
					}
				}

				@Override
				public void onFail(Throwable error) {

				}

				@Override
				public void onCancelled() {

				}

				@Override
				public void onBitmapCreatedOpenCV() {

				}

			});

			ServicesManager.getServicesQueue().clear();

			chooseProcessing.processImage();
		}
	};

	/**
	 * Clears the grid's processing callback, works out which background file to use, loads it and
	 * the photo into the faceInHole view, records product ids for locked items and shows the
	 * "OKCancelBackground" panel.
	 */
	private void prepareFaceInHole(final String buttonName, final LauncherItemView item, final boolean lock) {
		chooseProcessing.setOnProcessingCallback(null);
		chooseProcessing.enableFaceInHole();
		backgroundName = buttonName;

		// String.replace changes every ".jpg" in the name, e.g. "bg.jpg" becomes "bg-alpha.png"; a
		// name without ".jpg" stays the same, so this branch is normally skipped for png names.
		String alphaName = backgroundName.replace(".jpg", "-alpha.png");

		// A jpg background with an "-alpha.png" companion is merged into a png once and the png is used
		if (alphaName.endsWith("-alpha.png")) {
			File imageFile = new File(alphaName);
			if (imageFile.exists()) {
				String outputFileName = backgroundName.replace(".jpg", ".png");

				File file = new File(outputFileName);

				// The merged png is built only once from the jpg, its alpha and mask files; if it
				// already exists it is reused.
				if (!file.exists()) {
					AllocationMemory.addAlphaChannel(
							backgroundName,
							backgroundName.replace(".jpg", "-alpha.png"),
							backgroundName.replace(".jpg", "-mask.png"),
							backgroundName.replace(".jpg", ".png"));
				}

				// Switching to the png name makes the hole detection below apply to it.
				backgroundName = backgroundName.replace(".jpg", ".png");
			}
		}

		// Fixed hole used for non-png backgrounds; png backgrounds get theirs from
		// ImageProcessing.defineHole.
		double[] hole = new double[]{0.0, 0.02125, 0.9983333333333333, 0.99875};

		if (backgroundName.endsWith(".png")) {
			hole = ImageProcessing.defineHole(backgroundName);
		}

		Log.d("FaceInHole", "hole = " + hole[0] + " " + hole[1] + " " + hole[2] + " " + hole[3]);

		chooseProcessing.faceInHole.addFaceInHole(backgroundName);

		// The photo is the processed temp file when one is ready, otherwise the first original
		// file.
		if (chooseProcessing.faceInHoleProcessedFileReady) {
			chooseProcessing.faceInHole.addPhoto(chooseProcessing.getTempProcessedFileName2(), hole);
		} else
			chooseProcessing.faceInHole.addPhoto(chooseProcessing.originalFileNames.get(0), hole);

		if (item != null) {
			stickerProductIds = item.getProductIds();
		} else {
			stickerProductIds = null;
		}

		ServicesManager.instance().setCurrentService(this);
		chooseProcessing.hideGrid();

		// Product ids are kept only for a non-null item clicked with lock true; null ids make
		// onLocked go straight to onOK.
		if (!lock)
			stickerProductIds = null;

		IPanel iPanel = panelManager.getPanel("OKCancelBackground");

		if (iPanel != null) {
			OKCancelBarsPanel okCancelBarsPanel = (OKCancelBarsPanel) iPanel;
			okCancelBarsPanel.hideColorBar();

			// The panel is shown locked only when the item itself is locked and the click reported
			// lock.
			if (item != null && item.locked && lock) {
				((OKCancelPanel) iPanel).setLocked(true);
			} else {
				((OKCancelPanel) iPanel).setLocked(false);
			}

			if (((ButtonPanel) panelManager.getPanel("Background")).getItems().size() != 1) {
				iPanel.setRootPanel(panelManager.getCurrPanel());
				panelManager.ShowPanel("OKCancelBackground", panelManager.getCurrPanel());
			} else {
				iPanel.setRootPanel(panelManager.getCurrPanel());
				panelManager.ShowPanel("OKCancelBackground", panelManager.getCurrPanel());
			}
		}

		// Read after the panel is shown; onOK uses it to decide whether to go up a level.
		categoryCount = ((ButtonPanel) panelManager.getPanel("Background")).getItems().size();
	}

	ButtonPanel.OnStateListener onStateListener = new ButtonPanel.OnStateListener() {
		@Override
		public void onShow(List<LauncherItemView> launcherItemViewArrayList) {
			try {
				// If the "Background" panel is not a ButtonPanel the cast fails, the trace is
				// printed and no grid is shown.
				chooseProcessing.showGrid((ButtonPanel) panelManager.getPanel("Background"), getActionGroup(), launcherItemViewArrayList, onGridItemClickListener);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onHide() {
			chooseProcessing.hideGrid();
		}
	};

	@Override
	public ButtonPanel.OnStateListener getOnStateListener() {
		return onStateListener;
	}

	@Override
	public IOkCancelListener getOkCancelListener() {
		return new IOkCancelListener() {

			@Override
			public void onShow() {
				IPanel iPanel = panelManager.getPanel("OKCancelBackground");

				if (iPanel == null)
					return;

				OKCancelBarsPanel okCancelBarsPanel = (OKCancelBarsPanel) iPanel;
				// The bars are reset to their defaults each time the OK/Cancel panel appears.
				okCancelBarsPanel.setToDefaultValues();
			}

			@Override
			public void onStop(Object... args) {

			}

			@Override
			public void onRestore() {

			}

			@Override
			public void onLocked(boolean saveImages) {
				// With no saving requested or no product ids this behaves as OK plus one extra
				// level up; otherwise the buy dialog is shown for the ids.
				if (!saveImages || stickerProductIds == null || stickerProductIds.size() == 0) {
					onOK();
					panelManager.upLevel();
				} else {
					if (stickerProductIds != null) {
						for (String productId : stickerProductIds) {
						}
					}
					chooseProcessing.showBuyDialog(stickerProductIds);
				}
			}

			@Override
			public void onOK() {
				Log.d("Background", "onOK()");
				// Clearing the cache makes the next getFilterPreset call build a new filter from
				// the current view.
				filter = null;

				ServicesManager.instance().addToQueue(self());
				chooseProcessing.processImage();

				if (categoryCount > 1) {
					panelManager.upLevel();
				}

				chooseProcessing.hideGrid();
			}

			@Override
			public void onCancel() {
				// Cancel leaves the face-in-hole mode and returns one panel level without queueing
				// anything.
				chooseProcessing.disableFaceInHole();
				panelManager.upLevel();
			}

			@Override
			public void onChangeFromUser(Object... list) {

			}

			@Override
			public void onChange(Object... list) {
				try {
					// Arguments are expected as panel id, BarTypes and value; entries of other
					// types throw ClassCastException, which is caught and ignored.
					int panelId = (Integer) list[0];
					BarTypes type = (BarTypes) list[1];
					int value = (Integer) list[2];

					if (panelId == 0) {
						if (type == BarTypes.OPACITY && chooseProcessing.faceInHole != null) {
							// Bar value 0 gives 0.4 and 60 gives 1.0; only panel 0's OPACITY bar
							// changes brightness.
							brightness = (value + 40) / 100.0f;
							chooseProcessing.faceInHole.setBrightness(brightness);
						}
					}
				} catch (ClassCastException e) {

				}
			}
		};
	}

	@Override
	public ArrayList<Preset> getFilterPreset() {
		Log.d("Background", "getFilterPreset");

		ArrayList<Preset> presetArrayList = new ArrayList<Preset>();

		// A cached filter is returned in a new one-filter preset without reading the view again.
		if (filter != null) {

			ArrayList<Filter> filterArrayList = new ArrayList<Filter>();
			filterArrayList.add(filter);

			Filter[] filters = new Filter[filterArrayList.size()];
			filterArrayList.toArray(filters);

			Preset preset = new Preset();
			preset.setFilters(filters);

			presetArrayList.add(preset);

			return presetArrayList;
		} else {
			// With no chooseProcessing the list is returned empty.
			if (chooseProcessing != null) {
				FaceInHoleView.Img ImgPhoto = chooseProcessing.faceInHole.getPhoto();
				FaceInHoleView.Img ImgWithHole = chooseProcessing.faceInHole.getFaceInHole();

				double minX = ImgWithHole.getMinX();
				double minY = ImgWithHole.getMinY();
				double maxX = ImgWithHole.getMaxX();
				double maxY = ImgWithHole.getMaxY();

				Log.d("Background", "minX = " + minX + " minY = " + minY + " maxX = " + maxX + " maxY = " + maxY);

				// Photo centre relative to the background's scaled bounds
				double photoX = (ImgPhoto.getCenterX() - minX) / ImgWithHole.getScaledWidth();
				// Example: background minY 100 and scaled height 800 with photo centre at 500
				// gives photoY 0.5.
				double photoY = (ImgPhoto.getCenterY() - minY) / ImgWithHole.getScaledHeight();

				Log.d("Background", "ImgPhoto.getWidth() = " + ImgPhoto.getWidth() + " ImgPhoto.getHeight() = " + ImgPhoto.getHeight());
				Log.d("Background", "ImgPhoto.getCenterX() = " + ImgPhoto.getCenterX() + " photoX = " + photoX);
				Log.d("Background", "ImgPhoto.getCenterY() = " + ImgPhoto.getCenterY() + " photoY = " + photoY);
				Log.d("Background", "ImgPhoto.getScaleX() = " + ImgPhoto.getScaleX() + " ImgPhoto.getScaleY() = " + ImgPhoto.getScaleY());
				Log.d("Background", "ImgPhoto.getRealScaleX() = " + ImgPhoto.getRealScaleX() + " ImgPhoto.getRealScaleY = " + ImgPhoto.getRealScaleY());
				Log.d("Background", "ImgPhoto.getScaledWidth() = " + ImgPhoto.getScaledWidth() + " ImgPhoto.getScaledHeight() = " + ImgPhoto.getScaledHeight());

				// Photo scale relative to background scale times photo source size, i.e. photo
				// size in background source pixels; e.g. 0.5 / 0.25 * 1000 gives 2000.
				double stickerScaleW = (ImgPhoto.getScaleX() / ImgWithHole.getScaleX()) * ImgPhoto.getSrcWidth();
				double stickerScaleH = (ImgPhoto.getScaleY() / ImgWithHole.getScaleY()) * ImgPhoto.getSrcHeight();

				Log.d("Background", "ImgWithHole.getScaledWidth() = " + ImgWithHole.getScaledWidth() + " ImgWithHole.getScaledHeight() = " + ImgWithHole.getScaledHeight());
				Log.d("Background", "stickerScaleW = " + stickerScaleW + " stickerScaleH = " + stickerScaleH);

				double stickerAngle = ImgPhoto.getAngle();

				filter = new BackgroundStickerFilter();

				// Grid backgrounds keep only the part after "<external files dir>/assets/sd/",
				// e.g. ".../assets/sd/bg/a.png" becomes "bg/a.png".
				if (fullPath)
					filter.setPath(backgroundName);
				else
					filter.setPath(backgroundName.replace(chooseProcessing.getActivity().getExternalFilesDir(null).toString() + "/assets/sd/", ""));
				filter.setX(photoX);
				filter.setY(photoY);
				filter.setScaleH(stickerScaleH);
				filter.setScaleW(stickerScaleW);
				filter.setAngle(stickerAngle);
				// Alpha, colour and reverseBlend are fixed here; blendTwoImages and pathEffect
				// keep the filter's defaults.
				filter.setAlpha(255);
				filter.setColor(Color.TRANSPARENT);
				filter.setBrightness(brightness);
				filter.setReverseBlend(true);

				ArrayList<Filter> filterArrayList = new ArrayList<Filter>();
				filterArrayList.add(filter);

				Filter[] filters = new Filter[filterArrayList.size()];
				filterArrayList.toArray(filters);

				Preset preset = new Preset();
				preset.setFilters(filters);

				presetArrayList.add(preset);
			}
		}

		return presetArrayList;
	}

	@Override
	public void onBitmapReady(String fileName) {
		// A user-picked background has no grid item and no lock, so it is never charged for and
		// its full path is kept.
		fullPath = true;
		prepareFaceInHole(fileName, null, false);
	}

	@Override
	public void onBitmapLoadError(String imageUri, boolean isLocalUri, String error) {

	}

	@Override
	public void onStartLoad() {

	}
}
