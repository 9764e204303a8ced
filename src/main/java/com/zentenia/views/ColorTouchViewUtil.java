/*
 * Removes a connected region of similar color from a bitmap. getAutoErasedBitmap copies the input,
 * then runs a breadth-first flood fill from the seed pixel across its four neighbors, turning each
 * accepted pixel transparent. One inRange overload checks coordinate bounds; the other checks the
 * per-channel color tolerance.
 */
package com.zentenia.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import java.util.LinkedList;

public class ColorTouchViewUtil {
	
	public static Bitmap getAutoErasedBitmap(Bitmap bitmap, int x, int y) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		// A seed outside the bitmap returns the input object itself, not a copy.
		if (!inRange(x, 0, bitmapWidth) || !inRange(y, 0, bitmapHeight)) return bitmap;
		
		// Drawing into a fresh ARGB_8888 bitmap gives a mutable copy with an alpha channel and
		// leaves the input untouched.
		Bitmap tempBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tempBitmap);
		c.drawBitmap(bitmap, 0, 0, null);
		
		int centralPixel = tempBitmap.getPixel(x, y);
		// Each channel's window runs from 75% to 125% of the seed's value, truncated; e.g. red 201
		// gives 150 to 251, a channel of 0 matches only 0, and a maximum above 255 leaves no upper
		// limit. Alpha is not compared.
		short r1 = (short)((centralPixel >> 16) & 0xFF);
		short minR = (short)(r1 * 0.75);
		short maxR = (short)(r1 * 1.25);
		short g1 = (short)((centralPixel >> 8) & 0xFF);
		short minG = (short)(g1 * 0.75);
		short maxG = (short)(g1 * 1.25);
		short b1 = (short)(centralPixel & 0xFF);
		short minB = (short)(b1 * 0.75);
		short maxB = (short)(b1 * 1.25);
		
		LinkedList<Point> queue = new LinkedList<Point>();
		queue.add(new Point(x, y));

		Point currentPoint;
		// Pixels are made transparent when queued, and the != TRANSPARENT test skips them
		// afterwards, so each pixel enters the queue at most once; pixels already equal to
		// Color.TRANSPARENT in the input also stop the fill.
		do {
			currentPoint = queue.poll();
			tempBitmap.setPixel(currentPoint.x, currentPoint.y, Color.TRANSPARENT);
			
			int currentX = currentPoint.x;
			int currentY = currentPoint.y;

			// Logs the queue length and that length as an integer percentage of all pixels, e.g.
			// 500 queued on a 100x100 bitmap gives 5.
			Log.d("Erase", "localLinkedList.size = " + queue.size() + " % = " + queue.size() * 100 / (bitmapHeight * bitmapWidth));
			
			// Left
			if (
					inRange(currentX - 1, 0, bitmapWidth) &&
					tempBitmap.getPixel(currentX - 1, currentY) != Color.TRANSPARENT &&
					inRange(tempBitmap.getPixel(currentX - 1, currentY), minR, maxR, minG, maxG, minB, maxB)
					) {
				tempBitmap.setPixel(currentX - 1, currentY, Color.TRANSPARENT);
				queue.add(new Point(currentX - 1, currentY));
			}

			// Right
			if (
					inRange(currentX + 1, 0, bitmapWidth) &&
					tempBitmap.getPixel(currentX + 1, currentY) != Color.TRANSPARENT &&
					inRange(tempBitmap.getPixel(currentX + 1, currentY), minR, maxR, minG, maxG, minB, maxB)
					) {
				tempBitmap.setPixel(currentX + 1, currentY, Color.TRANSPARENT);
				queue.add(new Point(currentX + 1, currentY));
			}

			// Top
			if (
					inRange(currentY - 1, 0, bitmapHeight) &&
					tempBitmap.getPixel(currentX, currentY - 1) != Color.TRANSPARENT &&
					inRange(tempBitmap.getPixel(currentX, currentY - 1), minR, maxR, minG, maxG, minB, maxB)
					) {
				tempBitmap.setPixel(currentX, currentY - 1, Color.TRANSPARENT);
				queue.add(new Point(currentX, currentY - 1));
			}

			// Bottom
			if (
					inRange(currentY + 1, 0, bitmapHeight) &&
					tempBitmap.getPixel(currentX, currentY + 1) != Color.TRANSPARENT &&
					inRange(tempBitmap.getPixel(currentX, currentY + 1), minR, maxR, minG, maxG, minB, maxB)
					) {
				tempBitmap.setPixel(currentX, currentY + 1, Color.TRANSPARENT);
				queue.add(new Point(currentX, currentY + 1));
			}
		} while (!queue.isEmpty());
		
		return tempBitmap;
	}

	/**
	 * Half-open range: the lower bound is included and the upper bound excluded, which fits
	 * indices 0 to width - 1.
	 */
	private static boolean inRange(int x, int lowerValue, int upperValue) {
		return (x >= lowerValue && x < upperValue);
	}

	/**
	 * Compares the red, green and blue bytes against inclusive bounds; the alpha byte is ignored.
	 */
	private static boolean inRange(int colorValue, short lowerR, short upperR, short lowerG, short upperG, short lowerB, short upperB) {
		short r1 = (short)((colorValue >> 16) & 0xFF);
		short g1 = (short)((colorValue >> 8) & 0xFF);
		short b1 = (short)(colorValue & 0xFF);
		
		return lowerR <= r1 && upperR >= r1
				&& lowerG <= g1 && upperG >= g1
				&& lowerB <= b1 && upperB >= b1
				;
	}
}
