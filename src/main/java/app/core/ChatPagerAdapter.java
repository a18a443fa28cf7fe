/*
 * Backs a four-page tabbed screen: each position maps to a new fragment, a title and a custom tab
 * view showing an active or inactive icon. The tab for position 0 starts highlighted and keeps its
 * badge views, which setBadgeText later fills, shows or hides.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.content.ContextCompat;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

public class ChatPagerAdapter extends FragmentPagerAdapter {
    /**
     * Titles and both icon arrays are indexed together, and this array's length is the page count.
     * getItem only covers positions 0 to 3, so a longer array yields null fragments.
     */
    public int[] tabTitles = {R.string.tab1, R.string.tab3, R.string.tab2, R.string.tab4};
    public int[] activeIcons = {R.drawable.ic_tab_active_chat, R.drawable.ic_tab_active_contacts, R.drawable.ic_tab_active_groups, R.drawable.ic_tab_active_account};
    public int[] inactiveIcons = {R.drawable.ic_tab_inactive_chat, R.drawable.ic_tab_inactive_contacts, R.drawable.ic_tab_inactive_groups, R.drawable.ic_tab_inactive_account};
    public Context context;
    public View badgeContainer = null;
    public TextView badgeText = null;

    public ChatPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        int[] titles = this.tabTitles;
        // Positions past the end give an empty title, but a negative position still throws.
        return i < titles.length ? this.context.getString(titles[i]) : "";
    }

    @Override
    public Fragment getItem(int i) {
        if (i == 0) {
            return new ChatsFragment();
        }
        if (i == 1) {
            return new ContactsFragment();
        }
        if (i == 2) {
            return new GroupsFragment();
        }
        if (i == 3) {
            return new ProfileFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return this.tabTitles.length;
    }

    public View createTabView(int i) {
        int color;
        // Inflated without a parent, so the caller attaches the returned view; an index outside
        // the arrays throws.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.customtab, null);
        TextView textView = (TextView) inflate.findViewById(R.id.tixt2);
        textView.setText(this.context.getString(this.tabTitles[i]));
        ImageView imageView = (ImageView) inflate.findViewById(R.id.imgView);
        imageView.setImageResource(this.activeIcons[i]);
        ImageView imageView2 = (ImageView) inflate.findViewById(R.id.imgViewInactive);
        imageView2.setImageResource(this.inactiveIcons[i]);
        // Position 0 starts selected with the active icon and blue text, and every other tab
        // starts with the inactive icon and gray text. Calling this again for 0 replaces the badge
        // references that setBadgeText uses.
        if (i == 0) {
            this.badgeContainer = inflate.findViewById(R.id.badgeCotainer);
            this.badgeContainer.setVisibility(View.GONE);
            this.badgeText = (TextView) inflate.findViewById(R.id.badge);
            imageView2.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Before API 23 the color comes from Resources.getColor; from then on it comes through
            // ContextCompat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                color = GIMApplication.getAppContext().getResources().getColor(R.color.blue);
            } else {
                color = ContextCompat.getColor(GIMApplication.getAppContext(), R.color.blue);
            }
        } else {
            imageView2.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                color = GIMApplication.getAppContext().getResources().getColor(R.color.gray);
            } else {
                color = ContextCompat.getColor(GIMApplication.getAppContext(), R.color.gray);
            }
        }
        textView.setTextColor(color);
        return inflate;
    }

    public void setBadgeText(String str) {
        // Null or empty text hides the badge; anything else, say "3", sets the text and shows it.
        // Until createTabView(0) has run, both views are null and nothing happens.
        if (str != null && !str.isEmpty()) {
            TextView textView = this.badgeText;
            if (textView != null) {
                textView.setText(str);
            }
            View view = this.badgeContainer;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            } else {
                return;
            }
        } else if (this.badgeContainer != null) {
            this.badgeContainer.setVisibility(View.GONE);
        } else {
            return;
        }
        // Reached only after the container's visibility changed, so its parent lays out again.
        this.badgeContainer.getParent().requestLayout();
    }
}
