/*
 * Holds a blend filter's settings, the blend algorithm and the asset name of the picture to blend,
 * and moves them between its fields and the inherited params map: onSetParams copies the map into
 * the fields, and convertToJSON copies the fields back before the base class writes the JSON.
 */
package com.zentenia.core.filters;

import com.zentenia.core.Filter;

/**
 * Blends a picture from the app's assets (blendSrc, e.g. "watermark.png"), stretched over the
 * whole picture, with the given algorithm.
 */
public class BlendFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public enum Algorithm { overlay }

    private Algorithm algorithm = Algorithm.overlay;
    private String blendSrc = "";

    public BlendFilter() {
        filterName = "blend";
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public String getBlendSrc() {
        return blendSrc;
    }

    public void setBlendSrc(String blendSrc) {
        this.blendSrc = blendSrc;
    }

    @Override
    protected void onSetParams() {
        if (params.containsKey("algorithm")) {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name other
            // than "overlay".
            algorithm = Algorithm.valueOf(params.get("algorithm"));
        }
        if (params.containsKey("blend_src")) {
            blendSrc = params.get("blend_src");
        }
    }

    @Override
    public String convertToJSON() {
        // Writing the fields into params first makes the output follow setter calls made after
        // loading.
        params.put("algorithm", algorithm.name());
        params.put("blend_src", blendSrc);
        return super.convertToJSON();
    }
}
