/*
 * Holds the settings for one background sticker: two image paths, scale, rotation, position,
 * colour, alpha, brightness and two blend flags. onSetParams copies the inherited string params
 * map into these fields, and convertToJSON writes the same fields out as a JSON object with "type"
 * and a "params" array of name/value pairs. The key names in the two methods must stay in step, or
 * a value written out is silently not read back. BackgroundService builds one of these from the
 * on-screen layout and wraps it in a one-filter Preset.
 */
package com.zentenia.core.filters;

import com.zentenia.core.Filter;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class BackgroundStickerFilter extends Filter {

	private static final long serialVersionUID = 1L;
	/**
	 * BackgroundService sets both scales to the photo's scale relative to the background
	 * multiplied by the photo's source pixel size, so values far above 1 are normal.
	 */
	private double scaleW = 1.0;
	private double scaleH = 1.0;
	private double angle = 0;
	private double x = 0;
	private double y = 0;
	private String path = "";
	private String pathEffect = "";
	/**
	 * Opaque white as an ARGB int; it is serialized as a signed decimal, e.g. "-1", which
	 * Integer.parseInt reads back unchanged.
	 */
	private int color = 0xFFFFFFFF;
	private int alpha = 255;
	/**
	 * BackgroundService overwrites this with (bar value + 40) / 100 once the user moves the bar,
	 * e.g. 60 gives 1.0.
	 */
	private float brightness = 50.0f;
	private boolean reverseBlend = false;
	private boolean blendTwoImages = false;

	public boolean isBlendTwoImages() {
		return blendTwoImages;
	}

	public void setBlendTwoImages(boolean blendTwoImages) {
		this.blendTwoImages = blendTwoImages;
	}

	public double getScaleW() {
		return scaleW;
	}

	public void setScaleW(double w) {
		this.scaleW = w;
	}

	public double getScaleH() {
		return scaleH;
	}

	public void setScaleH(double h) {
		this.scaleH = h;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPathEffect() {
		return this.pathEffect;
	}

	public void setPathEffect(String pathEffect) {
		this.pathEffect = pathEffect;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getAlpha() {
		return this.alpha;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return this.color;
	}

	public void setReverseBlend(boolean reverse) {
		this.reverseBlend = reverse;
	}

	public boolean isReverseBlend() {
		return this.reverseBlend;
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public BackgroundStickerFilter() {
		// convertToJSON writes filterName as the "type" field.
		filterName = "background_sticker";
	}

	@Override
	protected void onSetParams() {
		// Every value that convertToJSON writes is read back. Unknown names are ignored.
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

		// A malformed number makes parseDouble, parseFloat or parseInt throw
		// NumberFormatException, leaving fields already read in this loop changed; parseBoolean
		// never throws and gives false for anything other than "true" in any case.
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String name = entry.getKey();
			String value = entry.getValue();

			if (name.equals("path")) {
				this.path = value;
			}
			if (name.equals("pathEffect")) {
				this.pathEffect = value;
			}
			// These keys and "blend_two_images" use underscores while the others are camelCase;
			// each must match the name written in convertToJSON exactly.
			if (name.equals("scale_w")) {
				this.scaleW = Double.parseDouble(value);
			}
			if (name.equals("scale_h")) {
				this.scaleH = Double.parseDouble(value);
			}
			if (name.equals("angle")) {
				this.angle = Double.parseDouble(value);
			}
			if (name.equals("x")) {
				this.x = Double.parseDouble(value);
			}
			if (name.equals("y")) {
				this.y = Double.parseDouble(value);
			}
			if (name.equals("reverseBlend")) {
				this.reverseBlend = Boolean.parseBoolean(value);
			}
			if (name.equals("brightness")) {
				this.brightness = Float.parseFloat(value);
			}
			if (name.equals("color")) {
				this.color = Integer.parseInt(value);
			}
			if (name.equals("alpha")) {
				this.alpha = Integer.parseInt(value);
			}
			if (name.equals("blend_two_images")) {
				this.blendTwoImages = Boolean.parseBoolean(value);
			}
		}
	}

	@Override
	public boolean hasNativeProcessing() {
		// Returning false reports that this filter has no native processing step.
		return false;
	}

	@Override
	public String convertToJSON() {
		// Every value is written as a quoted string, and the names match the keys onSetParams
		// looks for. String values are quoted as JSON strings.
		String json = "";
		// JSONObject.quote escapes and adds the quotes only for the two paths; filterName and the
		// numbers are concatenated unescaped.
		json += "{\"type\":\"";
		json += filterName + "\",";

		json += "\"params\":[";

		json += "{";
		json += "\"name\":\"path\",";
		json += "\"value\":";
		json += JSONObject.quote(path);
		json += "},";

		json += "{";
		json += "\"name\":\"pathEffect\",";
		json += "\"value\":";
		json += JSONObject.quote(pathEffect);
		json += "},";

		json += "{";
		json += "\"name\":\"scale_w\",";
		json += "\"value\":\"";
		// Doubles are concatenated via Double.toString, e.g. 1.0 becomes "1.0" and 0.0001 becomes
		// "1.0E-4", both of which Double.parseDouble accepts.
		json += scaleW + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"scale_h\",";
		json += "\"value\":\"";
		json += scaleH + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"color\",";
		json += "\"value\":\"";
		json += color + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"alpha\",";
		json += "\"value\":\"";
		json += alpha + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"angle\",";
		json += "\"value\":\"";
		json += angle + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"x\",";
		json += "\"value\":\"";
		json += x + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"y\",";
		json += "\"value\":\"";
		json += y + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"reverseBlend\",";
		json += "\"value\":\"";
		json += isReverseBlend() + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"blend_two_images\",";
		json += "\"value\":\"";
		json += blendTwoImages + "\"";
		json += "},";

		json += "{";
		json += "\"name\":\"brightness\",";
		json += "\"value\":\"";
		json += brightness + "\"";
		// The final entry has no trailing comma, so a new entry added after it must move the
		// comma.
		json += "}";

		json += "]";

		json += "}";

		return json;
	}
}
