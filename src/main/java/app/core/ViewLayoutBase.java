package app.core;

/**
 * View helper level between the transition alpha helper and the one that sets bounds directly.
 */
public class ViewLayoutBase extends TransitionAlphaCompat {
}
