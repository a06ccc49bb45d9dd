/* Stand-in for the form platform's page cache: strings kept per view; put(key, null) removes. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
