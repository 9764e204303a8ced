package com.zentenia.core;

public class AllocationMemory {

    public static void restoreColor(String oldPath, String newPath) {
    }

    public static void addAlphaChannel(String jpgPath, String alphaPath, String maskPath, String outPath) {
    }
}
