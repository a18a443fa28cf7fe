/*
 * Hosts up to six call tiles, each a LinearLayout slot built in code that holds one CallFragment,
 * and arranges the occupied slots in a ConstraintLayout grid. The add and remove buttons claim or
 * free a slot, attach or detach its fragment by tag, and then rebuild the layout. slotInUse,
 * fragmentTags and the ordered activeViews list are shared state that those calls must keep in
 * step. Long-pressing a slot makes it fill the container, and the exit image rebuilds the grid
 * from activeViews. The update button opens an UpdateDialog bottom sheet.
 */
package in.nic.gimkerala;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLogger;
import app.core.BaseActivity;
import app.core.ConstraintSetBuilder;
import app.core.CallFragment;
import app.core.UpdateDialog;

public class Call_SFU_three_Activity extends BaseActivity {
    public ConstraintLayout mainContainer;
    public LinearLayout slotView1, slotView2, slotView3, slotView4, slotView5, slotView6;
    /**
     * False means the slot is free for findFreeSlot. Every one of the six slots is seeded here in
     * onCreate, so the map always has exactly six keys.
     */
    public Map<LinearLayout, Boolean> slotInUse = new HashMap<>();
    /**
     * Holds the fragment-manager tag last committed into each slot. removeRandomView uses it to
     * find the fragment. The entry is overwritten on the next add rather than cleared on removal.
     */
    public Map<LinearLayout, String> fragmentTags = new HashMap<>();

    /**
     * One entry is picked at random as the tile colour for each new fragment. randomInt(0, length)
     * can only return 0 to length-1, so the pick stays in bounds.
     */
    public String[] backgroundColor = {"#060547", "#f7d62d", "#d51ffb", "#008693", "#f7f1e2", "#81d8d0", "#420420", "#ffb6c1", "#0a1d2e", "#ffff99", "#b300b3"};

    /**
     * Order matters: arrangeLayout places activeViews.get(0) first (top or top-left) and fills the
     * rest in pairs, so list position decides grid position.
     */
    public ArrayList<LinearLayout> activeViews = new ArrayList<>();

    public Button updateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_sfu_three2);
        // getTitleBar() may return null. The resulting NullPointerException is swallowed so the
        // screen still opens without a title bar to hide.
        try{
            getTitleBar().hide();
        }catch (NullPointerException e){

        }

        ConstraintLayout baseLayout = findViewById(R.id.base_container);
        mainContainer = findViewById(R.id.main_container);

        updateButton = findViewById(R.id.button_update_new);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateDialog bottomSheetDialog = new UpdateDialog();
                bottomSheetDialog.show(getFragmentHost(), bottomSheetDialog.getDialogTag());
            }
        });

        // Each slot gets a generated id because ConstraintSetBuilder constraints and the fragment
        // transaction's container both refer to views by id.
        slotView1 = new LinearLayout(GIMApplication.getAppContext());
        slotView1.setId(View.generateViewId());

        slotView2 = new LinearLayout(GIMApplication.getAppContext());
        slotView2.setId(View.generateViewId());

        slotView3 = new LinearLayout(GIMApplication.getAppContext());
        slotView3.setId(View.generateViewId());

        slotView4 = new LinearLayout(GIMApplication.getAppContext());
        slotView4.setId(View.generateViewId());

        slotView5 = new LinearLayout(GIMApplication.getAppContext());
        slotView5.setId(View.generateViewId());

        slotView6 = new LinearLayout(GIMApplication.getAppContext());
        slotView6.setId(View.generateViewId());

        // All slots start free; none is attached to mainContainer until arrangeLayout adds it.
        slotInUse.put(slotView1, false);
        slotInUse.put(slotView2, false);
        slotInUse.put(slotView3, false);
        slotInUse.put(slotView4, false);
        slotInUse.put(slotView5, false);
        slotInUse.put(slotView6, false);

        // Leaves the single-slot view by rebuilding the full grid from activeViews.
        findViewById(R.id.exit_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrangeLayout(false, null);
            }
        });

        findViewById(R.id.button_add_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRandomView();
            }
        });

        findViewById(R.id.button_remove_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeRandomView();
            }
        });

        // Each long-press handler passes its own slot so arrangeLayout constrains just that slot
        // to fill the container. Returning true consumes the event.
        slotView1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                arrangeLayout(true, slotView1);
                return true;
            }
        });

        slotView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                arrangeLayout(true, slotView2);
                return true;
            }
        });

        slotView3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                arrangeLayout(true, slotView3);
                return true;
            }
        });

        slotView4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                arrangeLayout(true, slotView4);
                return true;
            }
        });

        slotView5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                arrangeLayout(true, slotView5);
                return true;
            }
        });

        slotView6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                arrangeLayout(true, slotView6);
                return true;
            }
        });
    }

    // Lays out either the single tapped slot, or all active slots as a grid
    // (one on top for an odd count, then rows of two).
    public final void arrangeLayout(boolean makeVisible, LinearLayout tappedSlot) {
        ConstraintSetBuilder set = new ConstraintSetBuilder(R.id.main_container);
        int length = activeViews.size();
        if (makeVisible) {
            if (tappedSlot != null) {
                try {
                    // If the slot is already a child of mainContainer, addView throws. That is
                    // caught and logged, and the constraints are still applied.
                    mainContainer.addView(tappedSlot);
                }
                catch (Exception e){
                    AppLogger.log("SFU_V2: ", e);
                }
                set.fillParent(tappedSlot.getId());
            }
        } else {
            // The per-count branches below also call addView for every active slot. Slots already
            // attached throw and are logged, so in effect only newly activated slots get added.
            // With zero active slots no branch runs, and an empty set is applied.
            if (length == 1) {
                LinearLayout activeSlot = activeViews.get(0);

                if (activeSlot != null) {
                    try {
                        mainContainer.addView(activeSlot);
                    }
                    catch (Exception e){
                        AppLogger.log("SFU_V2: ", e);
                    }
                    set.fillParent(activeSlot.getId());
                }
            } else if (length == 2) {
                // Two slots are stacked: slot 0 is tied to the top, slot 1 to the bottom, and each
                // gets half the height.
                set.placeAbove(getSlotId(0), getSlotId(1));


                set.alignTopToParent(getSlotId(0), R.id.main_container);


                set.alignBottomToParent(getSlotId(1), R.id.main_container);


                set.alignSidesToParent(getSlotId(0), R.id.main_container);


                set.alignSidesToParent(getSlotId(1), R.id.main_container);


                set.setHeightPercent(getSlotId(0), 0.5f);
                set.setHeightPercent(getSlotId(1), 0.5f);

                for (int index = 0; index < length; index++) {
                    try {
                        mainContainer.addView(activeViews.get(index));
                    }
                    catch (Exception e){
                        AppLogger.log("SFU_V2: ", e);
                    }
                }
            } else if (length > 2) {
                // With an odd count, slot 0 takes a full-width first row and the remaining slots
                // pair off in rows of two.
                if (length %2 == 1) {
                    // Integer division gives the row count. For 5 slots, 5/2+1 = 3 rows, so each
                    // slot is 1/3 of the height. For 3 slots, 2 rows of 1/2.
                    float wH = (float) 1 / (length / 2 + 1);

                    set.alignTopToParent(getSlotId(0), R.id.main_container);
                    set.alignSidesToParent(getSlotId(0), R.id.main_container);
                    set.setHeightPercent(getSlotId(0), wH);

                    // index and index+1 form one row. The loop stops at length-2, so index+1 never
                    // passes the last slot.
                    for (int index = 1; index < length; index+=2) {
                        if (index == 1) {
                            set.placeAbove(getSlotId(0), getSlotId(index));
                            set.placeAbove(getSlotId(0), getSlotId(index + 1));
                            set.placeSideBySide(getSlotId(index), getSlotId(index + 1));

                            set.setHeightPercent(getSlotId(index), wH);
                            set.setHeightPercent(getSlotId(index + 1), wH);
                        } else {
                            // Each slot is chained under the slot in the same column of the
                            // previous row. For index 3, slot 1 sits above slot 3 and slot 2 above
                            // slot 4.
                            set.placeAbove(getSlotId(index - 2), getSlotId(index));
                            set.placeAbove(getSlotId(index-1), getSlotId(index + 1));
                            set.placeSideBySide(getSlotId(index), getSlotId(index + 1));

                            set.setHeightPercent(getSlotId(index), wH);
                            set.setHeightPercent(getSlotId(index + 1), wH);
                        }
                    }

                    // The last two slots always form the final row, so both are pinned to the
                    // container bottom.
                    set.alignBottomToParent(getSlotId(length - 2), R.id.main_container);
                    set.alignBottomToParent(getSlotId(length - 1), R.id.main_container);


                    for (int index = 0; index < length; index++) {
                        try {
                            mainContainer.addView(activeViews.get(index));
                        }
                        catch (Exception e){
                            AppLogger.log("SFU_V2: ", e);
                        }
                    }
                }
                else {
                    // With an even count, (length+1)/2 truncates to length/2 rows. For 4 slots
                    // that is 1/2 height each; for 6 slots, 1/3.
                    float wH = (float) 1 / ((length + 1) / 2);

                    set.alignTopToParent(getSlotId(0), R.id.main_container);
                    set.setHeightPercent(getSlotId(0), wH);

                    set.alignTopToParent(getSlotId(1), R.id.main_container);
                    set.setHeightPercent(getSlotId(1), wH);

                    // Slots 0 and 1 form the first row side by side. Each later pair is chained
                    // under the pair two positions earlier.
                    set.placeSideBySide(getSlotId(0), getSlotId(1));

                    // Stepping by two from an even start keeps index+1 at most length-1 when
                    // length is even.
                    for (int index = 2; index < length; index+=2) {
                        if (index == 2) {
                            set.placeAbove(getSlotId(0), getSlotId(index));
                            set.setHeightPercent(getSlotId(0), wH);

                            set.placeAbove(getSlotId(1), getSlotId(index+1));

                            set.setHeightPercent(getSlotId(1), wH);
                        } else {
                            set.placeAbove(getSlotId(index - 2), getSlotId(index));
                            set.setHeightPercent(getSlotId(index -2), wH);
                            set.placeAbove(getSlotId(index - 1), getSlotId(index+1));
                            set.setHeightPercent(getSlotId(index - 1), wH);
                        }
                        set.placeSideBySide(getSlotId(index), getSlotId(index + 1));
                    }

                    set.alignBottomToParent(getSlotId(length - 2), R.id.main_container);
                    set.alignBottomToParent(getSlotId(length - 1), R.id.main_container);


                    for (int index = 0; index < length; index++) {
                        try {
                            mainContainer.addView(activeViews.get(index));
                        }
                        catch (Exception e){
                            AppLogger.log("SFU_V2: ", e);
                        }
                    }
                }
            }
        }
        // Applies the built constraints in one pass after all views are attached.
        set.applyTo(mainContainer, true);
    }

    public final void addRandomView() {
        // Returns null once all six slots are in use, so the add button then does nothing. Because
        // slotInUse is a HashMap, which free slot is chosen does not follow slot number.
        LinearLayout smallView = findFreeSlot();

        if (smallView != null) {
            try {
                // The random number only makes the tag likely to be unique. This tag is what later
                // locates the fragment for removal.
                String containerName = "fragment_" + randomInt(0, 9999999);
                CallFragment fragment = CallFragment.newInstance("I am fragment " + containerName, backgroundColor[randomInt(0, backgroundColor.length)],null, null, false);
                // commit() schedules the transaction rather than running it at once. arrangeLayout
                // below attaches the slot view to the container before the fragment manager looks
                // it up by id.
                getFragmentHost().beginTransaction().add(smallView.getId(), fragment, containerName).commit();
                activeViews.add(smallView);
                slotInUse.put(smallView, true);
                fragmentTags.put(smallView, containerName);
                AppLogger.log("__SFUv3__ add view id:" + smallView.getId()+ ", " + "frag Tag: " + containerName, null);
                // Called from a click handler on the UI thread, so runOnUiThread runs the relayout
                // straight away. The slot is already in activeViews, so it gets a grid position.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        arrangeLayout(false, null);
                    }
                });

            } catch (Exception e) {
                AppLogger.log("FFFff", e);
            }
        }
    }

    public final void removeRandomView() {
        // Nothing to remove. randomInt(0, 0) would also give index 0 and fail on the empty list.
        if (activeViews.isEmpty())
            return;

        // randomInt(0, size) yields 0 to size-1, so any active slot can be chosen.
        int index = randomInt(0, activeViews.size());
        LinearLayout smallView = activeViews.get(index);

        activeViews.remove(index);
        // The slot is freed and taken out of activeViews before relayout, so arrangeLayout
        // rebuilds without it and findFreeSlot can reuse it.
        slotInUse.put(smallView, false);

        String tag = fragmentTags.get(smallView);

        // If no fragment matches the stored tag, the slot is still detached and the layout
        // rebuilt; only the fragment removal and its log are skipped.
        Fragment fragment = getFragmentHost().findFragmentByTag(tag);

        if (fragment != null) {
            getFragmentHost().beginTransaction().remove(fragment).commit();

            AppLogger.log("__SFUv3__ remove view id:" + smallView.getId() + " frag Tag: " + tag, null);
        }

        // The view must be detached before relayout. Otherwise it would keep its old constraints
        // while no longer counted in activeViews.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainContainer.removeView(smallView);
                arrangeLayout(false, null);
            }
        });
    }

    public final LinearLayout findFreeSlot() {
        try {
            // Any exception during iteration is swallowed, and the method falls through to return
            // null, as if no slot were free.
            for (Map.Entry<LinearLayout, Boolean> entry : slotInUse.entrySet()) {
                if (entry.getValue() == false)
                    return entry.getKey();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Math.random() is in [0, 1) and the cast truncates, so the result is from min up to max-1.
     * For example, randomInt(0, 11) gives 0 to 10.
     */
    public final int randomInt(int min, int max) {
        return (int) (min + Math.random() * (max - min));
    }

    public final int getSlotId(int index) {
        // Maps a grid position to its slot's view id. Callers in arrangeLayout only pass indices
        // below activeViews.size().
        return activeViews.get(index).getId();
    }
}
