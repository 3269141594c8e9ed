/*
 * Stand-in for the Goose article extractor's Configuration (me.angrybyte.goose, not served on
 * Maven Central). Only what the app uses: the cache folder given at construction.
 */
package me.angrybyte.goose;

public class Configuration {

    private final String mCacheDirectory;

    public Configuration(String cacheDirectory) {
        mCacheDirectory = cacheDirectory;
    }

    public String getCacheDirectory() {
        return mCacheDirectory;
    }
}
