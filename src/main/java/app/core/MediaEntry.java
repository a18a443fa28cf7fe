/*
 * Mutable record for one media item, built from strings by its constructor and then changed
 * through setters. The constructor turns a duration string into milliseconds and derives url from
 * that duration, while its url argument is kept as summary.
 */
package app.core;

public class MediaEntry {
    public String title;
    public String summary;
    /**
     * Milliseconds parsed by the constructor, or 0 when parsing fails.
     */
    public long durationMs;
    public String url;
    public String category;
    public boolean enabled = false;
    public String author;
    public long lastUpdated;
    /**
     * Starts false and the constructor leaves it alone, so an entry stays not visible until
     * setVisible(true) or a direct write.
     */
    public boolean visible = false;

    public MediaEntry(String title, boolean enabled, String category, String url, String durationStr) {
        this.setTitle(title);
        this.setSummary(url); // summary 被赋值为传入的 url 参数
        // If durationStr is null or not a whole number, Long.parseLong throws, the error is logged
        // and durationMs stays 0; e.g. "90000" gives 90000, "abc" gives 0.
        try {
            this.durationMs = Long.parseLong(durationStr);
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
        // url comes from MessageTypeHelper.format of the parsed duration, so a failed parse
        // formats 0; the url argument never reaches this field.
        this.setUrl(MessageTypeHelper.format(this.durationMs));
        // category and enabled go to their own setters
        this.setCategory(category);
        this.setEnabled(enabled);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSlug(String slug) {}

    public String getAuthor() {
        return author;
    }

    public void setNote(String note) {}

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setLabelText(String labelText) {}

    public void setPinned(boolean pinned) {}

    public void setImageUrl(String imageUrl) {}

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getUrl() {
        return url;
    }

    public void setFeatured(boolean featured) {}

    public void setGenre(String genre) {}

    public boolean isVisible() {
        return visible;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRepeat(boolean repeat) {}

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setExplicit(boolean explicit) {}

    public boolean isEnabled() {
        return enabled;
    }

    public void setRegion(String region) {}

    public String getCategory() {
        return category;
    }

    public void setSourceId(String sourceId) {}

    public void setBannerUrl(String bannerUrl) {}

    public void setRating(String rating) {}

    public void setTag(String tag) {}

    public void setLocked(boolean locked) {}

    public void setPublisher(String publisher) {}

    public void setVersion(String version) {}

    public void setHidden(boolean hidden) {}

    public void setIconUrl(String iconUrl) {}

    public void setLanguage(String language) {}

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
}
