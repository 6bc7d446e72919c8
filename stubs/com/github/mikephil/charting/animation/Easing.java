// Stand-in for the chart library's Easing (not served by any registry): names of the easing curves
// an animation may be given.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
