// Stand-in for the image loader library's UriInfo (not served by any registry): what to load —
// the cache key, and the JPEG bytes or the URL (plus, for a download, the file to save it to).
package org.mom.imageloader.core.model;

public class UriInfo {

    private String key;
    private String url;
    private byte[] jpeg;
    private String savePath;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getJpeg() {
        return jpeg;
    }

    public void setJpeg(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
