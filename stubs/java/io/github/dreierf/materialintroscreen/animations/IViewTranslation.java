package io.github.dreierf.materialintroscreen.animations;

import android.view.View;

/**
 * Stand-in for the intro screen library (not served): how a view follows the move between slides,
 * percentage 0 on the first slide and 1 on the later ones.
 */
public interface IViewTranslation {
	void translate(View view, float percentage);
}
