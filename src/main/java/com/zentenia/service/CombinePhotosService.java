/*
 * Constants that number two photo-combining algorithms, starting at 0.
 */
package com.zentenia.service;

public class CombinePhotosService {
    public static final int ALGORITHM_GETFIRST = 0;
    public static final int ALGORITHM_SCREEN = 1;
}
