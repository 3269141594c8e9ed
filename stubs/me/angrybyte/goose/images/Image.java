/*
 * Stand-in for the Goose article extractor's Image (me.angrybyte.goose.images, not served on
 * Maven Central): the address of an article's main picture.
 */
package me.angrybyte.goose.images;

public class Image {

    private final String mImageSrc;

    public Image(String imageSrc) {
        mImageSrc = imageSrc;
    }

    public String getImageSrc() {
        return mImageSrc;
    }
}
