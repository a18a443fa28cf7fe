/*
 * An ExoPlayer Timeline that joins child timelines end to end. Subclasses supply the child
 * timelines, the index lookups and the offsets of each child's first window and period. Navigation
 * walks the children either in index order or through the ShuffleOrder, skipping empty children.
 * Window and period indices are shifted by those offsets, and period uids are Pairs of a child uid
 * and the child's own uid. When flagEnabled is set, shuffle is ignored and repeat-one applies to
 * the whole concatenation.
 */
package app.core;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.Timeline;
import android.util.Pair;

public abstract class ConcatSequence extends Timeline {
   /**
    * When true, the caller's shuffle flag is ignored, and REPEAT_MODE_ONE (1) is widened to
    * REPEAT_MODE_ALL (2) across all children.
    */
   public final boolean flagEnabled;
   /**
    * Child count taken from the shuffle order's length. It bounds nextIndex and previousIndex in
    * unshuffled order.
    */
   public final int size;
   /**
    * Play order over child indices, consulted only when shuffle is in effect.
    */
   public final ShuffleOrder tree;

   public static Object second(Object pair) {
      return ((Pair)pair).second;
   }

   /**
    * Child uids are joined with window or period uids in an android.util.Pair. first and second
    * unpack such a pair and throw ClassCastException for any other object.
    */
   public static Object pair(Object first, Object second) {
      return Pair.create(first, second);
   }

   public static Object first(Object pair) {
      return ((Pair)pair).first;
   }

   /**
    * The shuffle order's length fixes the child count for this timeline's lifetime, so the order
    * must cover every child.
    */
   public ConcatSequence(boolean is, ShuffleOrder tree) {
      this.flagEnabled = is;
      this.tree = tree;
      this.size = tree.getLength();
   }

   @Override
   public int getFirstWindowIndex(boolean shuffleModeEnabled) {
      // Starts at the first child in play order and skips empty ones. Example: unshuffled children
      // with window counts 0, 2 and 3 give window offsets 0, 0 and 2. Child 0 is empty, so child 1
      // is used, and the result is 0 + 0 = 0.
      if (this.size != 0) {
         boolean shuffle = this.flagEnabled ? false : shuffleModeEnabled;
         int index = shuffle ? this.tree.getFirstIndex() : 0;

         while(this.getChildTimeline(index).isEmpty()) {
            index = this.nextIndex(index, shuffle);
            // Every child from the start onward is empty, so there is no window.
            if (index == -1) {
               return -1;
            }
         }

         int windowOffset = this.getWindowOffset(index);
         return windowOffset + this.getChildTimeline(index).getFirstWindowIndex(shuffle);
      } else {
         return -1;
      }
   }

   @Override
   public int getLastWindowIndex(boolean shuffleModeEnabled) {
      // Mirror of getFirstWindowIndex: starts at the last child in play order and walks backward
      // past empty children.
      if (this.size != 0) {
         boolean shuffle = this.flagEnabled ? false : shuffleModeEnabled;
         int index;
         if (shuffle) {
            index = this.tree.getLastIndex();
         } else {
            index = this.size - 1;
         }

         while(this.getChildTimeline(index).isEmpty()) {
            index = this.previousIndex(index, shuffle);
            if (index == -1) {
               return -1;
            }
         }

         int windowOffset = this.getWindowOffset(index);
         return windowOffset + this.getChildTimeline(index).getLastWindowIndex(shuffle);
      }

      return -1;
   }

   @Override
   public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
      boolean shuffle;
      int repeat;
      // Settles the effective modes. With flagEnabled, shuffle is off and repeat-one becomes
      // repeat-all. Otherwise both values are passed through unchanged.
      label56: {
         if (this.flagEnabled) {
            shuffle = false;
            if (repeatMode == 1) {
               repeat = 2;
               break label56;
            }
         } else {
            shuffle = shuffleModeEnabled;
         }

         repeat = repeatMode;
      }

      int childIndex = this.getChildIndexForWindow(windowIndex);
      int firstWindowInChild = this.getWindowOffset(childIndex);
      // The child gets repeat-all turned into off (0), so at its own end it returns -1 instead of
      // wrapping, and this timeline moves on to the next child. Repeat-one still reaches the child
      // and keeps play on the same window.
      int nextWindowInChildIndex = this.getChildTimeline(childIndex).getNextWindowIndex(windowIndex - firstWindowInChild, repeat != 2 ? repeat : 0, shuffle);
      if (nextWindowInChildIndex != -1) {
         return firstWindowInChild + nextWindowInChildIndex;
      } else {
         int nextChildIndex;
         // Skips empty children in play order. -1 means the end of the order was reached.
         for(nextChildIndex = this.nextIndex(childIndex, shuffle); nextChildIndex != -1 && this.getChildTimeline(nextChildIndex).isEmpty(); nextChildIndex = this.nextIndex(nextChildIndex, shuffle)) {
         }

         if (nextChildIndex != -1) {
            // Example: window counts 2 and 3 with offsets 0 and 2. From window 1 with repeat off,
            // child 0 returns -1 and child 1 is next, so the result is 2 + 0 = 2.
            int firstWindowIndexInNextChild = this.getWindowOffset(nextChildIndex);
            return firstWindowIndexInNextChild + this.getChildTimeline(nextChildIndex).getFirstWindowIndex(shuffle);
         } else {
            // Past the last non-empty child, play wraps to the first window only under repeat-all.
            // Otherwise there is no next window.
            return repeat == 2 ? this.getFirstWindowIndex(shuffle) : -1;
         }
      }
   }

   @Override
   public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
      boolean shuffle;
      int repeat;
      label56: {
         if (this.flagEnabled) {
            shuffle = false;
            if (repeatMode == 1) {
               repeat = 2;
               break label56;
            }
         } else {
            shuffle = shuffleModeEnabled;
         }

         repeat = repeatMode;
      }

      int childIndex = this.getChildIndexForWindow(windowIndex);
      int firstWindowInChild = this.getWindowOffset(childIndex);
      // Same mode handling as getNextWindowIndex, walking backward. Repeat-all is again hidden
      // from the child so that the child stops at its start.
      int previousWindowInChildIndex = this.getChildTimeline(childIndex).getPreviousWindowIndex(windowIndex - firstWindowInChild, repeat != 2 ? repeat : 0, shuffle);
      if (previousWindowInChildIndex != -1) {
         return firstWindowInChild + previousWindowInChildIndex;
      } else {
         int previousChildIndex;
         for(previousChildIndex = this.previousIndex(childIndex, shuffle); previousChildIndex != -1 && this.getChildTimeline(previousChildIndex).isEmpty(); previousChildIndex = this.previousIndex(previousChildIndex, shuffle)) {
         }

         if (previousChildIndex != -1) {
            // Adds the child's window offset to that child's last window.
            int lastWindowIndexInPreviousChild = this.getWindowOffset(previousChildIndex);
            return lastWindowIndexInPreviousChild + this.getChildTimeline(previousChildIndex).getLastWindowIndex(shuffle);
         } else {
            // Before the first non-empty child, play wraps to the last window only under
            // repeat-all.
            return repeat == 2 ? this.getLastWindowIndex(shuffle) : -1;
         }
      }
   }

   @Override
   public final Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
      // Fills window from the child, then moves it into this timeline. The uid becomes the bare
      // child uid when the child used SINGLE_WINDOW_UID, and a Pair otherwise. Period indices are
      // shifted by the child's period offset; for example, offset 5 and child periods 0..1 become
      // 5..6.
      int childIndex = this.getChildIndexForWindow(windowIndex);
      int firstWindowInChild = this.getWindowOffset(childIndex);
      int firstPeriodInChild = this.getPeriodOffset(childIndex);
      this.getChildTimeline(childIndex).getWindow(windowIndex - firstWindowInChild, window, defaultPositionProjectionUs);
      Object childUid = this.getChildUid(childIndex);
      window.uid = Timeline.Window.SINGLE_WINDOW_UID.equals(window.uid) ? childUid : pair(childUid, window.uid);
      window.firstPeriodIndex += firstPeriodInChild;
      window.lastPeriodIndex += firstPeriodInChild;
      return window;
   }

   @Override
   public final Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
      // windowIndex is always shifted. The uid is rewritten only when setIds is true, and the
      // child must then have set a non-null uid or checkNotNull throws.
      int childIndex = this.getChildIndexForPeriod(periodIndex);
      int firstWindowInChild = this.getWindowOffset(childIndex);
      int firstPeriodInChild = this.getPeriodOffset(childIndex);
      this.getChildTimeline(childIndex).getPeriod(periodIndex - firstPeriodInChild, period, setIds);
      period.windowIndex += firstWindowInChild;
      if (setIds) {
         period.uid = pair(this.getChildUid(childIndex), Assertions.checkNotNull(period.uid));
      }

      return period;
   }

   @Override
   public final int getIndexOfPeriod(Object uid) {
      // Only Pair uids can match. An unknown child uid or period uid gives -1.
      if (!(uid instanceof Pair)) {
         return -1;
      } else {
         Object childUid = first(uid);
         Object periodUid = second(uid);
         int childIndex = this.getChildIndexForUid(childUid);
         if (childIndex == -1) {
            return -1;
         } else {
            int periodIndexInChild = this.getChildTimeline(childIndex).getIndexOfPeriod(periodUid);
            return periodIndexInChild != -1 ? this.getPeriodOffset(childIndex) + periodIndexInChild : -1;
         }
      }
   }

   @Override
   public final Timeline.Period getPeriodByUid(Object uid, Timeline.Period period) {
      // Expects a Pair whose first element is a known child uid. The returned period carries the
      // combined uid that was passed in, not the child's uid.
      Object childUid = first(uid);
      Object periodUid = second(uid);
      int childIndex = this.getChildIndexForUid(childUid);
      int firstWindowInChild = this.getWindowOffset(childIndex);
      this.getChildTimeline(childIndex).getPeriodByUid(periodUid, period);
      period.windowIndex += firstWindowInChild;
      period.uid = uid;
      return period;
   }

   @Override
   public final Object getUidOfPeriod(int periodIndex) {
      // Builds the same Pair form that getIndexOfPeriod and getPeriodByUid take apart.
      int childIndex = this.getChildIndexForPeriod(periodIndex);
      int firstPeriodInChild = this.getPeriodOffset(childIndex);
      Object periodUid = this.getChildTimeline(childIndex).getUidOfPeriod(periodIndex - firstPeriodInChild);
      return pair(this.getChildUid(childIndex), periodUid);
   }

   /**
    * Subclasses map global indices to child indices. Offsets are the global index of a child's
    * first window or period.
    */
   public abstract Timeline getChildTimeline(int childIndex);

   public abstract int getChildIndexForPeriod(int periodIndex);

   public abstract int getChildIndexForWindow(int windowIndex);

   public abstract int getChildIndexForUid(Object childUid);

   public abstract Object getChildUid(int childIndex);

   public abstract int getWindowOffset(int childIndex);

   public abstract int getPeriodOffset(int childIndex);

   public final int nextIndex(int childIndex, boolean shuffle) {
      // Next child in play order. Unshuffled with size 3, child 2 gives -1, and callers treat -1
      // as the end in both modes.
      return shuffle ? this.tree.getNextIndex(childIndex) : (childIndex < this.size - 1 ? childIndex + 1 : -1);
   }

   public final int previousIndex(int childIndex, boolean shuffle) {
      // Previous child in play order. Unshuffled, child 0 gives -1.
      return shuffle ? this.tree.getPreviousIndex(childIndex) : (childIndex > 0 ? childIndex - 1 : -1);
   }
}
