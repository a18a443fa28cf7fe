/*
 * Builds a color-swatch picker. createPaletteColors produces an ordered list of opaque colors, and
 * createPaletteView shows them in an auto-fitting GridView whose adapter paints each cell in its
 * color. The static columnWidth is read both for the grid's column width and for each cell's width
 * and height, so changing it before building the view resizes the columns and the square swatches
 * together.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorGridFactory {
    /**
     * In pixels, as GridView.setColumnWidth expects; mutable and shared by every grid built
     * afterwards.
     */
    public static int columnWidth = 80;

    public static int hsvToColor(float h, float s, float v) {
        float[] hsv = {h, s, v};
        // Alpha 255 makes every palette color fully opaque.
        return Color.HSVToColor(255, hsv);
    }

    public static int getColumnWidth() {
        return columnWidth;
    }

    /**
     * Hues run 0, 20, …, 360, which is 19 steps, and 360 gives the same hue as 0, so each band
     * starts and ends on the same color. The bands hold 19 vivid colors, then 57 pale ones, then
     * 38 dark ones, then grays.
     */
    public static ArrayList createPaletteColors() {
        ArrayList colors = new ArrayList();
        for (int h = 0; h <= 360; h += 20) {
            colors.add(Integer.valueOf(hsvToColor(h, 1.0f, 1.0f)));
        }
        // For each hue the three lighter saturations come one after another, so the list is
        // grouped by hue, not by saturation.
        for (int h2 = 0; h2 <= 360; h2 += 20) {
            colors.add(Integer.valueOf(hsvToColor(h2, 0.25f, 1.0f)));
            colors.add(Integer.valueOf(hsvToColor(h2, 0.5f, 1.0f)));
            colors.add(Integer.valueOf(hsvToColor(h2, 0.75f, 1.0f)));
        }
        for (int h3 = 0; h3 <= 360; h3 += 20) {
            colors.add(Integer.valueOf(hsvToColor(h3, 1.0f, 0.5f)));
            colors.add(Integer.valueOf(hsvToColor(h3, 1.0f, 0.75f)));
        }
        // Saturation 0 ignores the hue, giving grays from black upward. Adding 0.1f repeatedly
        // builds up float rounding error, so whether a final step at exactly 1.0 runs depends on
        // that error.
        for (float v = 0.0f; v <= 1.0f; v += 0.1f) {
            colors.add(Integer.valueOf(hsvToColor(0.0f, 0.0f, v)));
        }
        return colors;
    }

    public static View createPaletteView(Context context) {
        GridView gridView = new GridView(context);
        gridView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The column count follows the view width divided by columnWidth.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(columnWidth);
        gridView.setHorizontalSpacing(0);
        gridView.setVerticalSpacing(0);
        // Spare width widens the columns rather than the gaps.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setBackgroundColor(Color.TRANSPARENT);
        // The left padding is larger than the other sides.
        gridView.setPadding(3, 1, 1, 1);
        gridView.setGravity(Gravity.CENTER);
        final ArrayList colors = createPaletteColors();
        // simple_list_item_1 inflates a single TextView, which is why getView can cast the row
        // view.
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_list_item_1, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setBackgroundColor(((Integer) colors.get(position)).intValue());
                // ArrayAdapter fills the TextView with the item's toString, which is the color's
                // number, so the text is cleared to leave only the color.
                tv.setText("");
                tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setGravity(Gravity.CENTER);
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) tv.getLayoutParams();
                // The width and height replace the MATCH_PARENT values set just above, making each
                // cell a columnWidth-by-columnWidth square.
                params.width = ColorGridFactory.getColumnWidth();
                params.height = ColorGridFactory.getColumnWidth();
                tv.setLayoutParams(params);
                tv.requestLayout();
                return tv;
            }
        };
        gridView.setAdapter(adapter);
        return gridView;
    }
}
