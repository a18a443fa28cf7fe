/*
 * A static helper that forwards to the platform TransitionManager, which animates changes made to
 * the container before its next layout pass.
 */
package app.core;

import android.transition.TransitionManager;
import android.view.ViewGroup;

/**
 * Animates the next layout change of a container.
 */
public class LayoutTransitions {

    public static void beginDelayedTransition(ViewGroup container) {
        TransitionManager.beginDelayedTransition(container);
    }
}
