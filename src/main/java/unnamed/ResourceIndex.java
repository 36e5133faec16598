/*
 * Builds an index of named data blocks packed into the resource files /resource.1, /resource.2 and
 * so on, then reads blocks by name. getInstance builds it only once. load opens numbered files
 * until one is missing and records each entry's file number, byte offset and length. readData
 * looks the name up with indexOf, and readBytes reopens that file, skips to the offset and reads
 * the stored length.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceIndex {
    private static ResourceIndex instance;
    private int size;
    public String[] names;
    private short[] resourceNumbers;
    private char[] offsets;
    private char[] lengths;
    private byte[][] cache;

    public static final ResourceIndex getInstance() {
        if (instance == null) {
            instance = new ResourceIndex();
            instance.load();
        }

        return instance;
    }

    private void load() {
        this.size = 0;
        // Room for 200 entries across all files.
        this.names = new String[200];
        this.resourceNumbers = new short[200];
        this.offsets = new char[200];
        this.lengths = new char[200];
        this.cache = new byte[200][];
        short i = 1;

        for (InputStream in = this.getClass().getResourceAsStream("/resource.1"); in != null; in = this.getClass().getResourceAsStream("/resource." + i)) {
            DataInputStream data = new DataInputStream(in);

            // Each file holds records made of a UTF name followed by an unsigned 16-bit offset and
            // length, ending with a record named *EOF*, so a block is at most 65535 bytes long and
            // starts at an offset of at most 65535.
            while (this.readEntry(i, data)) {
            }

            try {
                data.close();
            } catch (IOException ignored) {
            }

            ++i;
        }

        int j;
        // Counts names up to the first null; that count sizes the trimmed arrays, while names
        // keeps its full length.
        for (j = 0; j < this.names.length && this.names[j] != null; ++j) {
        }

        short[] trimmedNumbers = new short[j];
        char[] trimmedOffsets = new char[j];
        char[] trimmedLengths = new char[j];

        for (int k = 0; k < trimmedNumbers.length; ++k) {
            trimmedNumbers[k] = this.resourceNumbers[k];
            trimmedOffsets[k] = this.offsets[k];
            trimmedLengths[k] = this.lengths[k];
        }

        this.resourceNumbers = trimmedNumbers;
        this.offsets = trimmedOffsets;
        this.lengths = trimmedLengths;
    }

    private boolean readEntry(short resourceNumber, DataInputStream in) {
        try {
            this.resourceNumbers[this.size] = resourceNumber;
            this.names[this.size] = in.readUTF();
            // The end marker is stored at names[size] without advancing size, so the next file's
            // first record overwrites it.
            if (this.names[this.size].equals("*EOF*")) {
                return false;
            }

            this.offsets[this.size] = in.readChar();
            this.lengths[this.size] = in.readChar();
            ++this.size;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final byte[] readData(String name) {
        int k;
        if ((k = this.indexOf(name)) == -1) {
            return null;
        } else {
            return this.readBytes(k);
        }
    }

    public final int indexOf(String name) {
        // Linear search over the first size entries; an unknown name gives -1, and readData then
        // returns null.
        for (int i = 0; i < this.size; ++i) {
            if (this.names[i] == null) {
                return -1;
            }

            if (name.equals(this.names[i])) {
                return i;
            }
        }

        return -1;
    }

    public final byte[] readBytes(int i) {
        if (this.cache[i] != null) {
            return this.cache[i];
        } else {
            DataInputStream in;
            byte[] data = new byte[this.lengths[i]];
            in = new DataInputStream(this.getClass().getResourceAsStream("/resource." + this.resourceNumbers[i]));

            try {
                in.skipBytes(this.offsets[i]);

                int read;
                // Keeps reading until the full length has arrived, since a single read may return
                // fewer bytes.
                for (read = in.read(data); read < this.lengths[i]; read += in.read(data, read, this.lengths[i] - read)) {
                }

                return data;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decodes the named block as an image through Image.createImage.
     */
    public final SpriteImage getImage(String name) {
        byte[] data = this.readData(name);
        return SpriteImage.fromBytes(data, 0, data.length);
    }

    public final byte[] getBytes(String name) {
        return this.readData(name);
    }
}
