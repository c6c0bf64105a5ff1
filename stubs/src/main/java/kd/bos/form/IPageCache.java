// Host stand-in: the string cache of one page.
package kd.bos.form;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
