/*
 * Holds one link preview as plain string fields with getters and setters, ready to be turned into
 * JSON; no field is computed or checked here.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned;

/**
 * Preview data of a link (Open Graph title, description, image, site name), carried with a
 * message as Base64 of this object's JSON.
 */
public class URLMetaData {

    /**
     * Every field starts as an empty string, so a getter returns null only after a setter has been
     * given null.
     */
    private String url = "";
    private String imageurl = "";
    private String title = "";
    private String description = "";
    private String sitename = "";
    private String mediatype = "";
    private String favicon = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSitename() {
        return sitename;
    }

    public void setSitename(String sitename) {
        this.sitename = sitename;
    }

    public String getMediatype() {
        return mediatype;
    }

    public void setMediatype(String mediatype) {
        this.mediatype = mediatype;
    }

    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }
}
