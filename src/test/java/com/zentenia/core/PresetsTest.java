/*
 * Builds one processing preset of eight filters, several set away from a new instance's state, and
 * one empty camera preset, writes them to JSON through Presets, then checks the JSON layout and
 * the filters read back. The layout check reads processing_presets[0].filters[1] and expects the
 * blur's first param value to read as the text "7". Presets.fromJSON must then return each preset
 * in its own list, with each filter at its original index, of its class, with its settings kept.
 * The crop, focus and perspective filters are checked only for their class.
 */
package com.zentenia.core;

import com.zentenia.core.filters.BackgroundStickerFilter;
import com.zentenia.core.filters.BlendFilter;
import com.zentenia.core.filters.BlurFilter;
import com.zentenia.core.filters.CropFilter;
import com.zentenia.core.filters.FlipRotateFilter;
import com.zentenia.core.filters.FocusFilter;
import com.zentenia.core.filters.GrayFilter;
import com.zentenia.core.filters.PerspectiveTransformFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Presets travel as JSON and come back as the same filters. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

    @Test
    public void everyFilterComesBackFromItsJsonInItsPresetAndList() throws Exception {
        GrayFilter gray = new GrayFilter();
        gray.setUse3channels(true);
        BlurFilter blur = new BlurFilter();
        blur.setBlurSize(7);
        BlendFilter blend = new BlendFilter();
        blend.setAlgorithm(BlendFilter.Algorithm.overlay);
        blend.setBlendSrc("watermark.png");
        FlipRotateFilter flip = new FlipRotateFilter();
        flip.setAngle(270);
        flip.setFlipHorizontal(true);
        flip.setFlipVertical(true);
        BackgroundStickerFilter sticker = new BackgroundStickerFilter();
        sticker.setPath("sea.png");
        sticker.setX(0.25);
        sticker.setY(0.75);
        sticker.setScaleW(300);
        sticker.setScaleH(200);
        sticker.setAngle(-15);
        sticker.setReverseBlend(true);
        Preset preset = new Preset();
        preset.setName("allstickers");
        // The array order fixes the indices used by the JSON check and by every cast below, so
        // reordering the filters breaks those casts.
        preset.setFilters(new Filter[]{gray, blur, blend, flip, new CropFilter(), new FocusFilter(), new PerspectiveTransformFilter(), sticker});
        Preset camera = new Preset();
        camera.setName("camera");

        // The first array holds the camera presets and the second the processing presets, as the
        // two getters checked below show.
        String json = new Presets(new Preset[]{camera}, new Preset[]{preset}, null).convertToJSON();
        // Index 1 is the blur filter, the second entry of the array above.
        JSONObject first = new JSONObject(json).getJSONArray("processing_presets").getJSONObject(0).getJSONArray("filters").getJSONObject(1);
        assertEquals("blur", first.getString("type"));
        assertEquals("7", first.getJSONArray("params").getJSONObject(0).getString("value"));

        Presets back = Presets.fromJSON(json);
        assertEquals("camera", back.getCameraPresets()[0].getName());
        assertEquals("allstickers", back.getProcessingPresets()[0].getName());
        Filter[] filters = back.getProcessingPresets()[0].getFilters();
        assertTrue(((GrayFilter) filters[0]).isUse3channels());
        assertEquals(7, ((BlurFilter) filters[1]).getBlurSize());
        assertEquals(BlendFilter.Algorithm.overlay, ((BlendFilter) filters[2]).getAlgorithm());
        assertEquals("watermark.png", ((BlendFilter) filters[2]).getBlendSrc());
        FlipRotateFilter flipBack = (FlipRotateFilter) filters[3];
        // The angle of 270 and both flips are checked together, so losing any one of them fails
        // this line.
        assertTrue(flipBack.getAngle() == 270 && flipBack.isFlipHorizontal() && flipBack.isFlipVertical());
        assertTrue(filters[4] instanceof CropFilter && filters[5] instanceof FocusFilter && filters[6] instanceof PerspectiveTransformFilter);
        BackgroundStickerFilter stickerBack = (BackgroundStickerFilter) filters[7];
        assertEquals("sea.png", stickerBack.getPath());
        // A delta of 0 demands exact equality; 0.25 and 0.75 are exact in binary, so a faithful
        // round trip keeps them.
        assertEquals(0.25, stickerBack.getX(), 0);
        assertEquals(0.75, stickerBack.getY(), 0);
        assertEquals(300, stickerBack.getScaleW(), 0);
        assertEquals(200, stickerBack.getScaleH(), 0);
        assertEquals(-15, stickerBack.getAngle(), 0);
        assertTrue(stickerBack.isReverseBlend());
    }
}
