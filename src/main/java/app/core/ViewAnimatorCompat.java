/*
 * Drives a View's ViewPropertyAnimator while holding the view only through a weak reference. Every
 * setter does nothing once the view is collected and returns this for chaining. Listeners are
 * bridged from the platform AnimatorListenerAdapter to ViewPropertyAnimatorListener. Below API 16,
 * a LayerListener takes the caller's place. It runs the one-shot startAction and endAction and
 * swaps in a hardware layer during the animation. Only after that does it forward each event to
 * the caller's listener, which is kept as a view tag.
 */
package app.core;

import androidx.core.view.ViewPropertyAnimatorListener;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

public final class ViewAnimatorCompat {
    /**
     * Run by LayerListener at the next animation start and cleared first, so it fires once;
     * endAction works the same way at the end.
     */
    public Runnable startAction = null;
    public Runnable endAction = null;
    /**
     * -1 means no layer change is pending; a value above -1 makes LayerListener use a hardware
     * layer during the run, then restore this type at the end and reset the field to -1.
     */
    public int layerType = -1;
    /**
     * Weak so the wrapper does not keep the view alive; each method reads it again and skips the
     * work when it has been cleared.
     */
    public WeakReference<View> viewRef;

    public ViewAnimatorCompat(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void startAnimation() {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().start();
        }
    }

    public void cancelAnimation() {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public ViewAnimatorCompat setAlpha(float f) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().alpha(f);
        }
        return this;
    }

    public ViewAnimatorCompat setTranslationY(float f) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().translationY(f);
        }
        return this;
    }

    /**
     * Returns 0 when the view is gone, since there is no animator left to ask.
     */
    public long getDuration2() {
        View view = this.viewRef.get();
        return view != null ? view.animate().getDuration() : 0L;
    }

    public ViewAnimatorCompat setDuration2(long j) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().setDuration(j);
        }
        return this;
    }

    public ViewAnimatorCompat setInterpolator2(Interpolator interpolator) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().setInterpolator(interpolator);
        }
        return this;
    }

    public ViewAnimatorCompat setStartDelay2(long j) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().setStartDelay(j);
        }
        return this;
    }

    /**
     * Requires API 19; on older versions or with a collected view nothing happens. A null callback
     * clears any update listener; otherwise each animation frame calls onViewClick with the view.
     */
    public ViewAnimatorCompat setUpdateListener2(final ClickCallback updateListener) {
        final View view = this.viewRef.get();
        if (view != null && Build.VERSION.SDK_INT >= 19) {
            ValueAnimator.AnimatorUpdateListener animatorUpdateListener = null;
            if (updateListener != null) {
                animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        updateListener.onViewClick(view);
                    }
                };
            }
            view.animate().setUpdateListener(animatorUpdateListener);
        }
        return this;
    }

    /**
     * Below API 16 the caller's listener is parked in a view tag and replaced by a LayerListener,
     * which reads it back after handling startAction, endAction and layerType.
     */
    public ViewAnimatorCompat setListener2(ViewPropertyAnimatorListener animationListener) {
        View view = this.viewRef.get();
        if (view != null) {
            if (Build.VERSION.SDK_INT < 16) {
                view.setTag(2113929216, animationListener);
                animationListener = new LayerListener(this);
            }
            applyListener(view, animationListener);
        }
        return this;
    }

    /**
     * Adapts platform Animator callbacks to the view-based interface, passing the animated view to
     * each; a null listener clears the animator's listener rather than leaving an earlier one
     * attached.
     */
    public final void applyListener(final View viewToAnimate, final ViewPropertyAnimatorListener listener) {
        if (listener != null) {
            viewToAnimate.animate().setListener(new AnimatorListenerAdapter() {
                @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                public void onAnimationCancel(Animator animator) {
                    listener.onAnimationCancel(viewToAnimate);
                }

                @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                public void onAnimationEnd(Animator animator) {
                    listener.onAnimationEnd(viewToAnimate);
                }

                @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                public void onAnimationStart(Animator animator) {
                    listener.onAnimationStart(viewToAnimate);
                }
            });
        } else {
            viewToAnimate.animate().setListener(null);
        }
    }

    /**
     * Pre-API-16 bridge: owner supplies startAction, endAction and layerType, and endHandled keeps
     * the end work from running twice for one start.
     */
    public static class LayerListener implements ViewPropertyAnimatorListener {
        public boolean endHandled;
        public ViewAnimatorCompat owner;

        public LayerListener(ViewAnimatorCompat owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationStart(View view) {
            // Clearing endHandled re-arms the end handling for this run.
            this.endHandled = false;
            if (this.owner.layerType > -1) {
                // The hardware layer lasts for the animation; onAnimationEnd then sets
                // owner.layerType and resets it to -1.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            if (this.owner.startAction != null) {
                ViewAnimatorCompat viewAnimatorCompat = this.owner;
                Runnable runnable = viewAnimatorCompat.startAction;
                // The field is cleared before the runnable runs, so it fires only once even if
                // that runnable starts another animation.
                viewAnimatorCompat.startAction = null;
                runnable.run();
            }
            Object tag = view.getTag(2113929216);
            // The tag is checked by type, so a missing or different object under this key means
            // there is no caller listener to notify.
            ViewPropertyAnimatorListener animationListener = tag instanceof ViewPropertyAnimatorListener ? (ViewPropertyAnimatorListener) tag : null;
            if (animationListener != null) {
                animationListener.onAnimationStart(view);
            }
        }

        @Override
        @SuppressLint({"WrongConstant"})
        public void onAnimationEnd(View view) {
            if (this.owner.layerType > -1) {
                view.setLayerType(this.owner.layerType, null);
                this.owner.layerType = -1;
            }
            // On API 16 and above this block always runs; below it, endHandled lets only the first
            // end event after each start through.
            if (Build.VERSION.SDK_INT >= 16 || !this.endHandled) {
                if (this.owner.endAction != null) {
                    ViewAnimatorCompat viewAnimatorCompat = this.owner;
                    Runnable runnable = viewAnimatorCompat.endAction;
                    viewAnimatorCompat.endAction = null;
                    runnable.run();
                }
                Object tag = view.getTag(2113929216);
                ViewPropertyAnimatorListener animationListener = tag instanceof ViewPropertyAnimatorListener ? (ViewPropertyAnimatorListener) tag : null;
                if (animationListener != null) {
                    animationListener.onAnimationEnd(view);
                }
                this.endHandled = true;
            }
        }

        /**
         * Cancel only forwards to the caller's listener; endAction and the layer restore wait for
         * onAnimationEnd.
         */
        @Override
        public void onAnimationCancel(View view) {
            Object tag = view.getTag(2113929216);
            ViewPropertyAnimatorListener animationListener = tag instanceof ViewPropertyAnimatorListener ? (ViewPropertyAnimatorListener) tag : null;
            if (animationListener != null) {
                animationListener.onAnimationCancel(view);
            }
        }
    }
}
