package com.zentenia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FaceInHoleView extends View {

    public static class Img {
        public double getMinX() { return 0; }
        public double getMinY() { return 0; }
        public double getMaxX() { return 0; }
        public double getMaxY() { return 0; }
        public double getCenterX() { return 0; }
        public double getCenterY() { return 0; }
        public double getWidth() { return 0; }
        public double getHeight() { return 0; }
        public double getScaledWidth() { return 0; }
        public double getScaledHeight() { return 0; }
        public double getScaleX() { return 1; }
        public double getScaleY() { return 1; }
        public double getRealScaleX() { return 1; }
        public double getRealScaleY() { return 1; }
        public double getSrcWidth() { return 0; }
        public double getSrcHeight() { return 0; }
        public double getAngle() { return 0; }
    }

    private final Img photo = new Img();
    private final Img faceInHole = new Img();

    public FaceInHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addFaceInHole(String path) {
    }

    public void addPhoto(String path, double[] hole) {
    }

    public void setBrightness(float brightness) {
    }

    public Img getPhoto() {
        return photo;
    }

    public Img getFaceInHole() {
        return faceInHole;
    }

    public void unloadAll() {
    }
}
