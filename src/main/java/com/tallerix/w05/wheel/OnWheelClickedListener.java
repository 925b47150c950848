/*
 * Callback interface reporting which item index of a WheelView was clicked.
 */
package com.tallerix.w05.wheel;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
