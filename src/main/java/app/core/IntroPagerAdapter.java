/*
 * The constructor loads three parallel resource arrays once, and each slide is inflated on demand
 * for its position. The page's View is also the key object ViewPager passes back to
 * isViewFromObject and destroyItem.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import in.nic.gimkerala.R;

/**
 * The intro slides: one page per entry of R.array.intro_titles, with its text and picture.
 */
public class IntroPagerAdapter extends PagerAdapter {

    public final Context context;
    public final String[] titles;
    public final String[] texts;
    public final int[] images;

    public IntroPagerAdapter(Context context) {
        this.context = context;
        // getCount uses titles, so texts must have at least as many entries, or instantiateItem
        // indexes past its end.
        this.titles = context.getResources().getStringArray(R.array.intro_titles);
        this.texts = context.getResources().getStringArray(R.array.intro_texts);
        TypedArray pictures = context.getResources().obtainTypedArray(R.array.intro_images);
        this.images = new int[pictures.length()];
        for (int i = 0; i < images.length; i++) {
            // A 0 means the entry is not a resource reference; such a slide keeps whatever image
            // its layout has.
            images[i] = pictures.getResourceId(i, 0);
        }
        // recycle returns the TypedArray to the resources pool, so it must not be read after this
        // line.
        pictures.recycle();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity test is enough because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.intro_slide, container, false);
        ((TextView) page.findViewById(R.id.intro_title)).setText(titles[position]);
        ((TextView) page.findViewById(R.id.intro_text)).setText(texts[position]);
        // This guards a shorter images array as well as entries with no resource.
        if (position < images.length && images[position] != 0) {
            ((ImageView) page.findViewById(R.id.intro_image)).setImageResource(images[position]);
        }
        // The adapter adds the page itself, as PagerAdapter requires, because it was inflated with
        // attachToRoot false; destroyItem removes the same view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
