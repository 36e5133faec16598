/*
 * Turns key events into characters in one of two ways. Normally each press and release is queued
 * as a type and character pair, 0 for a press and 1 for a release, in a 60-slot ring buffer that
 * nextChar drains. In raw mode, digit presses instead edit buffer using multi-tap groups loaded
 * from a '^'-separated string, one group per digit key, while other presses are still queued.
 */
package unnamed;

public final class MultiTapInput {
    public byte lastType;
    public char lastChar;
    private int lastGroup = -1;
    public boolean pressesEnabled = true;
    public boolean releasesEnabled = true;
    public boolean hasChars = false;
    public StringBuffer buffer;
    private char[][] keyGroups;
    private short readIndex;
    private short writeIndex;
    private byte[] types;
    private char[] chars;
    private boolean rawMode = false;
    private int cycleIndex = 0;
    private long lastTime;

    public MultiTapInput(String groupCsv) {
        this.loadGroups(groupCsv);
    }

    public final void loadGroups(String groupCsv) {
        char[][] groups = new char[10][];
        // Group i belongs to digit key i; a null part gives an empty group, which appendKeyGroup
        // ignores.
        String[] parts = Utils.split(groupCsv, '^');

        for (int i = 0; i < groups.length; ++i) {
            String part;
            if ((part = parts[i]) != null) {
                groups[i] = new char[part.length()];

                for (int j = 0; j < part.length(); ++j) {
                    groups[i][j] = part.charAt(j);
                }
            } else {
                groups[i] = new char[0];
            }
        }

        this.setup(groups, 60);
        this.rawMode = false;
        this.cycleIndex = 0;
        // Loading groups turns raw mode off, restarts cycling and drops the buffer.
        this.buffer = null;
    }

    private void setup(char[][] groups, int j) {
        this.keyGroups = groups;
        this.readIndex = this.writeIndex = 0;
        this.types = new byte[j];
        this.chars = new char[j];
        this.hasChars = false;
    }

    public final synchronized char nextChar() {
        if (!this.hasChars) {
            // An empty queue returns character 8, the same value mapChar gives for a key with no
            // character, and leaves lastType and lastChar unchanged.
            return (char) 8;
        }
        this.lastType = this.types[this.readIndex];
        this.lastChar = this.chars[this.readIndex];
        this.dequeue();
        return this.lastChar;
    }

    public final synchronized void keyPressed(int keyCode) {
        if (this.pressesEnabled) {
            char c;
            int idx;
            if (this.rawMode) {
                this.handleKey((byte) 0, keyCode);
            } else if ((idx = this.digitIndex(keyCode)) != -1) {
                this.enqueue((byte) 0, "0123456789".charAt(idx));
            } else if ((c = ScreenConfig.mapChar(keyCode)) != 8) {
                this.enqueue((byte) 0, c);
            }
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        // Releases are queued only when they are enabled and raw mode is off.
        if (!(!this.releasesEnabled | this.rawMode)) {
            int idx;
            char c;
            if ((idx = this.digitIndex(keyCode)) != -1) {
                this.enqueue((byte) 1, "0123456789".charAt(idx));
            } else if ((c = ScreenConfig.mapChar(keyCode)) != 8) {
                this.enqueue((byte) 1, c);
            }
        }
    }

    private synchronized void handleKey(byte b, int keyCode) {
        char c;
        int idx;
        if ((idx = this.digitIndex(keyCode)) != -1) {
            this.appendKeyGroup(idx);
        } else if ((c = ScreenConfig.mapChar(keyCode)) != 8) {
            this.enqueue((byte) 0, c);
        }
    }

    private int digitIndex(int keyCode) {
        switch (keyCode) {
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            default:
                return -1;
        }
    }

    // Pressing the same key again within a second cycles through its characters.
    private void appendKeyGroup(int group) {
        long now = System.currentTimeMillis();
        if (group >= 0 && group < this.keyGroups.length && this.keyGroups[group].length > 0) {
            // Example with the group "abc": taps within a second give a, then b replacing a, then
            // c, then a again. After a gap of a second or more, the next tap appends a fresh a,
            // and a group with one character always appends.
            if (group == this.lastGroup && this.lastTime + 1000L > now && this.keyGroups[group].length > 1) {
                this.backspace();
                this.cycleIndex = (this.cycleIndex + 1) % this.keyGroups[group].length;
            } else {
                this.cycleIndex = 0;
            }

            this.buffer.append(this.keyGroups[group][this.cycleIndex]);
            // The one-second window is measured from the previous tap, not from the first.
            this.lastTime = now;
            this.lastGroup = group;
        }
    }

    public final void backspace() {
        if (this.buffer.length() > 0) {
            this.buffer.deleteCharAt(this.buffer.length() - 1);
        }
    }

    /**
     * Nothing checks for a full queue: once 60 entries are unread, new ones overwrite the oldest
     * slots.
     */
    private void enqueue(byte type, char c) {
        this.types[this.writeIndex] = type;
        this.chars[this.writeIndex] = c;
        ++this.writeIndex;
        if (this.writeIndex == this.chars.length) {
            this.writeIndex = 0;
        }

        this.hasChars = true;
    }

    private void dequeue() {
        ++this.readIndex;
        if (this.readIndex == this.chars.length) {
            this.readIndex = 0;
        }

        // The queue counts as empty when the read index catches up with the write index.
        this.hasChars = this.readIndex != this.writeIndex;
    }
}
