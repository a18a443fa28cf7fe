/*
 * Contract for text values that are comparable, serializable and usable as a CharSequence, so
 * implementers must supply length, charAt and subSequence along with the accessors declared here.
 */
package app.core;

import java.io.Serializable;

/**
 * Values compare only against other SearchableText values, not against arbitrary CharSequences.
 */
public interface SearchableText extends Comparable<SearchableText>, CharSequence, Serializable {
    String getText();
    boolean hasContent();
    TextValue getPrimary();
    TextSegment getSecondary();
    TextSegment toSegment();
    boolean isBreakable();
    TextContinuation getContinuation();
    TextValue getFallback();
    FinalPart getFinalPart();
    boolean isFinalized();
    TextImplementation getImplementation();
    ComposedListener getComposed();
    ComposedListener getInterfaceListener();
    boolean matchesSequence(CharSequence text);
    boolean isNew();
    boolean isPackaged();
    boolean isHidden();
    boolean isStatic();

    Loggable getLoggable();
    TextSegment getSelf();

    @Override
    String toString();

    boolean isReady();
    Cancellable cancellable();
}
