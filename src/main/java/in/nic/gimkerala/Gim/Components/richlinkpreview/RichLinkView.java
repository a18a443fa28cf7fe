/*
 * Shows a link preview card built from a URLMetaData, given directly through setLinkFromMeta or
 * produced by loadPreview, which fetches and parses the page with Jsoup on a background thread and
 * posts the result back to the main thread. showMeta is the one place where metadata reaches the
 * four child views, and it hides each view whose value is empty. A tap goes to a registered
 * LinkClickListener first; without one, and with the default left on, it opens the URL in another
 * app. Before any metadata is set, a tap does nothing.
 */
package in.nic.gimkerala.Gim.Components.richlinkpreview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.core.LinkClickListener;
import app.core.MetaDataCallback;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;

/**
 * Card that previews a web link: image, title, description and host, read from the page's Open
 * Graph tags (or its title and description) by loadPreview, or given by setLinkFromMeta.
 */
public class RichLinkView extends LinearLayout {

    /**
     * Last metadata shown. It stays null until setLinkFromMeta runs or loadPreview succeeds, and
     * while it is null, taps and showMeta do nothing.
     */
    public URLMetaData meta;
    public boolean isDefaultClick = true;
    public LinkClickListener clickListener;
    public ImageView imageView;
    public TextView titleView;
    public TextView descriptionView;
    public TextView urlView;

    public RichLinkView(Context context) {
        super(context);
        initView(context);
    }

    public RichLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RichLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // Converts 160 dp to pixels, so at a density of 2.0 the image is capped at 320 px tall;
        // with adjustViewBounds the height follows the image's aspect ratio up to that cap.
        imageView.setMaxHeight((int) (160 * context.getResources().getDisplayMetrics().density));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        titleView = new TextView(context);
        titleView.setMaxLines(2);
        descriptionView = new TextView(context);
        descriptionView.setMaxLines(3);
        urlView = new TextView(context);
        urlView.setSingleLine(true);
        // Only the image gets explicit params, so it fills the width; the text views use the
        // LinearLayout defaults.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(titleView);
        addView(descriptionView);
        addView(urlView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (meta == null) {
                    return;
                }
                // A registered listener always takes precedence: the default browser intent is
                // used only when no listener is set.
                if (clickListener != null) {
                    clickListener.onLinkClick(v, meta);
                } else if (isDefaultClick && meta.getUrl() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(meta.getUrl()));
                    // The flag lets startActivity work when the view's context is not an Activity,
                    // for example an application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public URLMetaData getMetaData() {
        return meta;
    }

    public void setDefaultClickListener(boolean isDefault) {
        isDefaultClick = isDefault;
    }

    public void setClickListener(LinkClickListener listener) {
        clickListener = listener;
    }

    public void setLinkFromMeta(URLMetaData metaData) {
        meta = metaData;
        showMeta();
    }

    public void showMeta() {
        if (meta == null) {
            return;
        }
        titleView.setText(meta.getTitle());
        titleView.setVisibility(isEmpty(meta.getTitle()) ? GONE : VISIBLE);
        descriptionView.setText(meta.getDescription());
        descriptionView.setVisibility(isEmpty(meta.getDescription()) ? GONE : VISIBLE);
        String host = meta.getUrl() == null ? null : Uri.parse(meta.getUrl()).getHost();
        urlView.setText(isEmpty(meta.getSitename()) ? host : meta.getSitename());
        if (isEmpty(meta.getImageurl())) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            try {
                // Glide throws IllegalArgumentException when given a destroyed Activity. In that
                // case the image is hidden instead of the exception reaching the caller.
                Glide.with(getContext()).load(meta.getImageurl()).into(imageView);
            } catch (IllegalArgumentException e) {
                imageView.setVisibility(GONE);
            }
        }
    }

    /**
     * Fetches the page off the main thread; the callback runs on the main thread after the view
     * shows the result.
     */
    public void loadPreview(final String url, final MetaDataCallback callback) {
        // The Handler is bound to the main looper, not to the caller's thread, so both posts below
        // run on the UI thread whichever thread calls loadPreview.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the fetch, checked or not, goes to onError, and the view
                    // keeps whatever it showed before.
                    final URLMetaData data = fetch(url);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This must run on the main thread because it writes to the child
                            // views; onSuccess is called only after the card has been updated.
                            setLinkFromMeta(data);
                            if (callback != null) {
                                callback.onSuccess(true);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocking fetch with a 30 second timeout, so it must not run on the main thread. Each field
     * falls back separately: og:title falls back to the page title, and og:description falls back
     * to the description meta tag.
     */
    public static URLMetaData fetch(String url) throws java.io.IOException {
        Document doc = Jsoup.connect(url).timeout(30000).get();
        URLMetaData data = new URLMetaData();
        data.setUrl(url);
        String title = metaContent(doc, "og:title");
        data.setTitle(isEmpty(title) ? doc.title() : title);
        String description = metaContent(doc, "og:description");
        data.setDescription(isEmpty(description) ? metaContent(doc, "description") : description);
        String image = metaContent(doc, "og:image");
        if (!isEmpty(image)) {
            data.setImageurl(doc.selectFirst("meta[property=og:image]") != null
                    ? doc.selectFirst("meta[property=og:image]").absUrl("content") : image);
        }
        data.setSitename(metaContent(doc, "og:site_name"));
        return data;
    }

    private static String metaContent(Document doc, String name) {
        // The property attribute is tried before name, so one helper covers both Open Graph tags
        // and plain ones such as name="description".
        Element element = doc.selectFirst("meta[property=" + name + "]");
        if (element == null) {
            element = doc.selectFirst("meta[name=" + name + "]");
        }
        return element == null ? null : element.attr("content");
    }

    /**
     * A string of only whitespace counts as empty, so "  " hides a view just as null does.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
