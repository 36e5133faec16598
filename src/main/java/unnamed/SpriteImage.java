/*
 * Wraps an LCDUI Image; fromBytes decodes one from a slice of a byte array through
 * Image.createImage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteImage {
    public Image image;

    public static final SpriteImage fromBytes(byte[] data, int offset, int length) {
        return new SpriteImage(Image.createImage(data, offset, length));
    }

    public SpriteImage(Image image) {
        this.image = image;
    }
}
