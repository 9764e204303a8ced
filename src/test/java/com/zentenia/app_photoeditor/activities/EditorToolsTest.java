/*
 * Tests the editor's start panel and the panel, service and grid rules the editor depends on. Each
 * test opens the editor through AppTesting on a generated photo and reaches its PanelManager
 * through manager. Tools are opened by tapping named items, and the top fragment is then checked
 * by its class or tag and by its public originalFileNames list. Other tests check panel levels,
 * the services that ServicesManager keeps in static state, the grid's asset copying and lock
 * reporting, and product unlocks after the editor is rebuilt.
 */
package com.zentenia.app_photoeditor.activities;

import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.service.BackgroundService;
import com.zentenia.service.LaunchService;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's start panel, and the panel, service and grid rules the editor rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsTest {

    /** Opens the editor on the photo as the app does and waits for its first processing passes. */
    private static PanelManager manager(Fragment editor) {
        // Looks up the categoryPanel view in the editor's layout and casts it to PanelManager;
        // this fails if the editor has no view yet.
        return (PanelManager) editor.getView().findViewById(R.id.categoryPanel);
    }

    @Test
    public void startPanelOpensEachToolWithTheEditorsPhoto() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        File photo = AppTesting.photo("tools.png", 60, 40);
        String[] items = {"item_cut_paste_photo", "item_color_touch", "item_blur_camera"};
        // This array runs parallel to items: the item at index i must open the fragment class at
        // index i.
        Class<?>[] tools = {BackgroundEraserFragment.class, ColorTouchFragment.class, BlurCameraFragment.class};
        for (int i = 0; i < items.length; i++) {
            // A new editor is opened on every round because the tool opened in the previous round
            // replaced the old one.
            ChooseProcessingFragment editor = AppTesting.openEditor(activity, photo);
            IPanel start = manager(editor).getCurrPanel();
            assertTrue(start.getPanelName().contains("start"));
            AppTesting.tap(start, items[i]);
            AppTesting.idle(0);

            Fragment tool = AppTesting.top(activity);
            assertEquals(tools[i], tool.getClass());
            // originalFileNames is read by reflection so that one check covers all three tool
            // classes; each must hold exactly the photo's path.
            assertEquals(Arrays.asList(photo.getPath()), tool.getClass().getField("originalFileNames").get(tool));
            // Opening a tool takes the editor out of the activity.
            assertFalse(editor.isAdded());
        }
    }

    @Test
    public void theBackKeyOnEachToolReturnsToTheEditorAndTheNextToolStillOpensOnThePhoto() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        ChooseProcessingFragment editor = AppTesting.openEditor(activity, AppTesting.photo("again.png", 60, 40));
        // Each item is tapped on the editor that the previous back restored, so every tool must
        // lead back to a working editor.
        for (String item : new String[]{"item_color_touch", "item_blur_camera", "item_cut_paste_photo"}) {
            AppTesting.tap(manager(editor).getCurrPanel(), item);
            AppTesting.idle(0);
            Fragment tool = AppTesting.top(activity);
            List<?> photos = (List<?>) tool.getClass().getField("originalFileNames").get(tool);
            assertEquals(60, AppTesting.load((String) photos.get(0)).getWidth());

            AppTesting.back(activity);
            assertFalse(activity.isFinishing());
            editor = (ChooseProcessingFragment) AppTesting.top(activity);
            View revert = editor.getView().findViewById(R.id.imgRevert);
            // The test waits until imgRevert is enabled so the editor has finished loading before
            // the next item is tapped.
            AppTesting.waitFor(() -> revert.isEnabled());
        }
    }

    @Test
    public void onBackClosesTheScreenThatOnReplaceOpened() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        activity.onReplace("blur", null, new Uri[]{Uri.fromFile(AppTesting.photo("blur.png", 60, 40))}, true, false);
        AppTesting.idle(0);
        // Calling onBack directly must close the screen that onReplace opened, just as the back
        // key does.
        activity.onBack();
        AppTesting.idle(0);
        assertEquals("home", AppTesting.top(activity).getTag());
    }

    @Test
    public void aPhotoWhoseProviderGivesNoFilePathStillOpensEachTool() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        // FileProvider has no DATA column: each tool falls back to the URI's own path.
        File photo = new File(activity.getExternalFilesDir(null), "shared.png");
        // FileProvider.getUriForFile throws IllegalArgumentException for files outside the
        // provider's configured paths, so the photo is first moved into the external files folder.
        AppTesting.photo("shared.png", 60, 40).renameTo(photo);
        Uri[] uris = {FileProvider.getUriForFile(activity, activity.getPackageName() + ".genericfileprovider", photo)};
        for (String screen : new String[]{"blur", "color", "background_eraser", "background_manual_eraser"}) {
            activity.onReplace(screen, null, uris, true, false);
            AppTesting.idle(0);
            // The screen's tag must match the name it was opened with.
            assertEquals(screen, AppTesting.top(activity).getTag());
        }
        // The editor finds no file there and goes back to the camera that it was opened from.
        activity.onReplace("choose_processing", null, uris, true, false);
        AppTesting.idle(0);
        assertEquals(CameraPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPanelGoesBackUpToThePanelItWasOpenedFromAndNoFurtherThanARoot() throws Exception {
        ChooseProcessingFragment editor = AppTesting.openEditor(AppTesting.startHome(), AppTesting.photo("up.png", 60, 40));
        PanelManager manager = manager(editor);
        IPanel start = manager.getCurrPanel();
        // At the root panel upLevel returns false and leaves the current panel unchanged.
        assertFalse(manager.upLevel());
        assertSame(start, manager.getCurrPanel());

        AppTesting.tap(start, "item_background");
        assertEquals("Background", manager.getCurrPanel().getPanelName());
        assertEquals(View.VISIBLE, ((View) manager.getCurrPanel()).getVisibility());
        assertEquals(View.GONE, ((View) start).getVisibility());
        // From Background, upLevel returns true and shows start again, and the next call stops at
        // the root.
        assertTrue(manager.upLevel());
        assertSame(start, manager.getCurrPanel());
        assertFalse(manager.upLevel());
    }

    @Test
    public void panelsNamingOneActionShareOneServiceAndTheQueueSplitsByPriority() throws Exception {
        ChooseProcessingFragment editor = AppTesting.openEditor(AppTesting.startHome(), AppTesting.photo("services.png", 60, 40));
        List<IService> services = ServicesManager.getServices();
        // Opening the editor registers two services, with LaunchService first and
        // BackgroundService second.
        assertEquals(2, services.size());
        LaunchService launch = (LaunchService) services.get(0);
        BackgroundService background = (BackgroundService) services.get(1);
        ServicesManager manager = ServicesManager.instance();
        // Asking for BackgroundService for the backgrounds action returns the instance already
        // registered, not a new one.
        assertSame(background, manager.getService(editor, null, null, null, null, null, manager(editor), "BackgroundService", "backgrounds"));

        launch.setPriority(ServicesManager.PRIORITY_HIGH);
        manager.addToQueue(background);
        manager.addToQueue(launch);
        manager.addToQueue(background);
        // background was queued first and twice, yet the queue lists launch first and background
        // only once.
        assertEquals(Arrays.<IService>asList(launch, background), ServicesManager.getServicesQueue());
        assertEquals(Arrays.<IService>asList(launch), manager.getServicesQueueHighPriority());
        assertEquals(Arrays.<IService>asList(background), manager.getServicesQueueLowPriority());

        // Revert: nothing applied, the services stay; the editor gone: the services go
        ServicesManager.clearServices();
        assertTrue(ServicesManager.getServicesQueue().isEmpty());
        // clearServices empties the queue, while the list returned earlier still holds both
        // services.
        assertEquals(2, services.size());
        AppTesting.tap(manager(editor).getCurrPanel(), "item_color_touch");
        AppTesting.idle(0);
        // Opening a tool leaves the editor, and after that no services remain.
        assertTrue(ServicesManager.getServices().isEmpty());
    }

    @Test
    public void aTappedPictureIsCopiedWithItsCompanionsAndReportedWithItsFoldersLock() throws Exception {
        ChooseProcessingFragment editor = AppTesting.openEditor(AppTesting.startHome(), AppTesting.photo("grid.png", 60, 40));
        AppTesting.tap(manager(editor).getCurrPanel(), "item_background");
        FrameLayout container = editor.getView().findViewById(R.id.launcher_screen_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        GridPagerPanel grid = (GridPagerPanel) container.getChildAt(0);
        GridView pictures = (GridView) grid.getChildAt(0);
        // Each click appends the path, the item's name and the locked flag, in that order.
        final List<Object> clicks = new ArrayList<Object>();
        grid.setOnGridItemClickListener(new GridPagerPanel.OnGridItemClickListener() {
            @Override
            public void onClick(String path, LauncherItemView item, boolean locked) {
                clicks.addAll(Arrays.asList(path, item.getName(), locked));
            }
        });

        List<Object> shown = new ArrayList<Object>();
        for (int i = 0; i < pictures.getAdapter().getCount(); i++) {
            shown.add(pictures.getAdapter().getItem(i));
        }
        // The adapter's items are asset paths under backgrounds/frames, listed in this order.
        assertEquals(Arrays.asList("backgrounds/frames/beach.jpg", "backgrounds/frames/hole.png", "backgrounds/frames/your_background.png"), shown);
        pictures.performItemClick(null, 0, 0);
        File sd = new File(editor.getActivity().getExternalFilesDir(null), "assets/sd/backgrounds/frames");
        // The reported path is the copy under assets/sd in the external files folder, the name is
        // the folder name "frames", and the flag shows it is unlocked.
        assertEquals(Arrays.asList(new File(sd, "beach.jpg").getAbsolutePath(), "frames", false), clicks);
        for (String name : new String[]{"beach.jpg", "beach-alpha.png"}) {
            try (InputStream asset = editor.getActivity().getAssets().open("backgrounds/frames/" + name)) {
                assertArrayEquals(readAll(asset), Files.readAllBytes(new File(sd, name).toPath()));
            }
        }
        // Only the jpg and its -alpha png are copied, byte for byte; no -mask file is written.
        assertFalse(new File(sd, "beach-mask.png").exists());

        // The locked folder's picture is reported locked
        clicks.clear();
        // Tapping premium switches the same grid to the premium folder.
        AppTesting.tap(manager(editor).getCurrPanel(), "premium");
        assertEquals("backgrounds/premium/stars.png", pictures.getAdapter().getItem(0));
        pictures.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(new File(sd.getParentFile(), "premium/stars.png").getAbsolutePath(), "premium", true), clicks);
    }

    /**
     * Copies the stream into memory in 4096-byte chunks until read returns -1; the caller closes
     * the stream.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    @Test
    public void aBoughtProductUnlocksTheItemsItNames() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        File photo = AppTesting.photo("bought.png", 60, 40);
        ChooseProcessingFragment editor = AppTesting.openEditor(activity, photo);
        ButtonPanel backgrounds = (ButtonPanel) manager(editor).getPanel("Background");
        // The second item of the Background panel starts out locked.
        assertTrue(backgrounds.getItems().get(1).locked);

        editor.addProductId("pack_backgrounds");
        AppTesting.tap(manager(editor).getCurrPanel(), "item_color_touch");
        AppTesting.idle(0);
        // After the product id is added, the test leaves the editor and opens a new one so the
        // panel is rebuilt; the second item is now unlocked and the first is still unlocked.
        backgrounds = (ButtonPanel) manager(AppTesting.openEditor(activity, photo)).getPanel("Background");
        assertFalse(backgrounds.getItems().get(1).locked);
        assertFalse(backgrounds.getItems().get(0).locked);
    }
}
