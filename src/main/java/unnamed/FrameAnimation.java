/*
 * Decodes a byte table into per-frame sprite-sheet cells and screen offsets, then draws one cell
 * of a shared image at a time. The constructor packs each frame into two ints, which getByteAt and
 * getSignedByteAt unpack. frameIndexAt turns time since startTime into a frame index, and
 * drawFrameClipped clips to that frame's cell and draws the whole sheet shifted beneath the clip.
 * Every frame lasts the same duration, so totalDuration is the frame count times that duration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    public int[] frameData;
    public int[] frames;
    public Image image;
    public long totalDuration;
    public boolean looping;
    public long startTime = 0L;

    public FrameAnimation(Image spriteImage, byte[] data, byte frameDuration) {
        this.image = spriteImage;
        // data[0] is the frame count, followed by six bytes per frame: four cell bytes, then two
        // offset bytes.
        byte frameCount = data[0];
        this.frameData = new int[frameCount];
        this.frames = new int[frameCount];
        this.looping = true;
        int i = 1;

        // frameData packs the cell's x, y, width and height; frames packs cell index, x/y offsets and duration.
        for (int j = 0; j < frameCount; ++j) {
            this.frameData[j] = 0xff & data[i] | (0xff & data[i + 1]) << 8 | (0xff & data[i + 2]) << 16 | (0xff & data[i + 3]) << 24;
            // The cell index byte is always j, and the offsets are stored negated: a table byte of
            // 5 is stored as 0xFB, and getOffsetX reads it back as -5.
            this.frames[j] = (byte) j | (0xff & -data[i + 4]) << 8 | (0xff & -data[i + 5]) << 16 | frameDuration << 24;
            i += 6;
        }

        // The duration byte is read unsigned here, so three frames with a duration byte of 0xC8
        // give 600.
        this.totalDuration = this.frames.length * (0xff & frameDuration);
    }

    public final int getByteAt(int value, int byteIndex) {
        // Shifts by eight bits per byte index and masks, so index 0 is the lowest byte;
        // getSignedByteAt casts the same byte to keep its sign.
        return 0xff & value >> (byteIndex << 3);
    }

    public final byte getSignedByteAt(int value, int byteIndex) {
        return (byte) (0xff & value >> (byteIndex << 3));
    }

    public final int getWidth(int i) {
        return this.getByteAt(this.frameData[this.getByteAt(this.frames[i], 0)], 2);
    }

    public final int getHeight(int i) {
        return this.getByteAt(this.frameData[this.getByteAt(this.frames[i], 0)], 3);
    }

    public final int getOffsetX(int i) {
        return this.getSignedByteAt(this.frames[i], 1);
    }

    public final int getOffsetY(int i) {
        return this.getSignedByteAt(this.frames[i], 2);
    }

    public final boolean drawAtTime(Graphics g, long time, int x, int y) {
        return this.drawFrame(g, this.frameIndexAt(time), x, y);
    }

    public final boolean drawFrame(Graphics g, int frameIndex, int x, int y) {
        return this.drawFrameClipped(g, frameIndex, x, y, false);
    }

    public final boolean drawFrameClipped(Graphics g, int i, int x, int y, boolean skipOffscreen) {
        if (i == -1) {
            return false;
        } else {
            int cell = this.getByteAt(this.frames[i], 0);
            if (skipOffscreen) {
                int drawX = this.getOffsetX(i) + x;
                int drawY = this.getOffsetY(i) + y;
                // With skipOffscreen, a frame whose top-left corner lies past the right or bottom
                // edge is skipped but still reported as drawn.
                if (drawX > ScreenConfig.width || drawY > ScreenConfig.height) {
                    return true;
                }
            }

            // The current clip is saved and restored after drawing, because clipRect only narrows
            // it to the cell rectangle.
            int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            g.clipRect(this.getOffsetX(i) + x, this.getOffsetY(i) + y, this.getByteAt(this.frameData[cell], 2), this.getByteAt(this.frameData[cell], 3));
            // Shifts the whole sheet so the cell's top-left corner lands at the offset position.
            g.drawImage(this.image, this.getOffsetX(i) - this.getByteAt(this.frameData[cell], 0) + x, this.getOffsetY(i) - this.getByteAt(this.frameData[cell], 1) + y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
            return true;
        }
    }

    public final int frameIndexAt(long elapsedTime) {
        int i = -1;
        long t;
        // Past the end, a non-looping animation gives -1, which drawFrameClipped treats as nothing
        // to draw; a looping one wraps with the modulo.
        if ((t = elapsedTime - this.startTime) > this.totalDuration) {
            if (!this.looping) {
                return -1;
            }

            t %= this.totalDuration;
        }

        int currentDuration = 0;

        // Adds frame durations until the sum reaches t: with three 100 ms frames, t of 150 stops
        // at index 1 and t of 0 returns index 0.
        do {
            ++i;
            currentDuration += this.getByteAt(this.frames[i], 3);
        } while (t > currentDuration);

        return i;
    }
}
