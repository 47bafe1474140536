/*
 * Holds parallel colour and position arrays for a gradient. Two or three colours are spaced
 * evenly, or explicit lists are copied in index order.
 */
package com.syvanex.view;

import java.util.List;

public final class GradientStops {

    public final int[] colors;
    public final float[] positions;

    public GradientStops(int startColor, int endColor) {
        colors = new int[]{startColor, endColor};
        // Evenly spaced stops: two colours sit at 0 and 1, and three colours at 0, 0.5 and 1.
        positions = new float[]{0f, 1f};
    }

    public GradientStops(int startColor, int centerColor, int endColor) {
        colors = new int[]{startColor, centerColor, endColor};
        positions = new float[]{0f, 0.5f, 1f};
    }

    public GradientStops(List<Integer> colors, List<Float> positions) {

        // The length comes from colors alone. positions needs at least that many entries; extra
        // entries are ignored, and a shorter list throws. A null element fails when it is unboxed.
        int size = colors.size();

        this.colors = new int[size];
        this.positions = new float[size];

        for (int i = 0; i < size; i++) {
            this.colors[i] = colors.get(i);
            this.positions[i] = positions.get(i);
        }
    }
}
