/*
 * The two bar kinds that OKCancelBarsPanel sends with each change.
 */
package com.zentenia.panels.bars;

public enum BarTypes {
    OPACITY,
    COLOR
}
