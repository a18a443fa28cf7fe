/*
 * Stretches an AnimatorSet so that it lasts as long as its latest-ending animator.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.List;

public class AnimatorUtils {
    public static void playTogetherAfterDelay(AnimatorSet set, List<Animator> animators) {
        long max = 0;
        for (int i = 0; i < animators.size(); i++) {
            Animator animator = animators.get(i);
            max = Math.max(max, animator.getStartDelay() + animator.getDuration());
        }
        // A no-op animator lasting the largest startDelay plus duration, e.g. 300 for (100, 200)
        // and (0, 250), is inserted first, so the list must be mutable.
        Animator ofInt = ValueAnimator.ofInt(new int[]{0, 0});
        ofInt.setDuration(max);
        animators.add(0, ofInt);
        set.playTogether(animators);
    }
}
