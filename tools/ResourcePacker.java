import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packs every file of a folder into /resource.1, /resource.2 ... in ResourceIndex's format: per
 * entry a UTF name, a char offset from the start of the same file and a char length, then the name
 * "*EOF*", then the data. Each pack stays under 64 KiB so offsets and lengths fit in a char.
 * Run by the build: java tools/ResourcePacker.java DATA_DIR OUTPUT_DIR
 */
public class ResourcePacker {
    /**
     * 0xFFFF is the largest char, so every offset and length fits writeChar.
     */
    private static final int LIMIT = 0xFFFF;

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles(File::isFile);
        // Sorting fixes pack contents and numbering across runs, as listFiles order is
        // unspecified.
        Arrays.sort(files);
        List<File> pack = new ArrayList<>();
        int number = 1;
        for (File f : files) {
            if (f.length() > LIMIT) {
                throw new IOException(f + " is larger than " + LIMIT + " bytes");
            }
            pack.add(f);
            // On overflow the pack without f is written and f opens the next, so no pack starts
            // empty.
            if (pack.size() > 1 && size(pack) > LIMIT) {
                pack.remove(pack.size() - 1);
                write(args[1], number++, pack);
                pack.clear();
                pack.add(f);
            }
        }
        // An empty folder still yields resource.1 holding only "*EOF*".
        write(args[1], number, pack);
    }

    private static void write(String dir, int number, List<File> pack) throws IOException {
        new File(dir).mkdirs();
        Files.write(new File(dir, "resource." + number).toPath(), build(pack));
    }

    /** The header's size: per entry the UTF name and two chars, then the "*EOF*" name. */
    private static int headerSize(List<File> pack) throws IOException {
        // "*EOF*": a two-byte length prefix plus five bytes.
        int header = 2 + 5;
        for (File f : pack) {
            // e.g. "a.png" adds 2 + 5 + 4 = 11 bytes.
            header += 2 + f.getName().getBytes("UTF-8").length + 4;
        }
        return header;
    }

    private static long size(List<File> pack) throws IOException {
        long size = headerSize(pack);
        for (File f : pack) {
            size += f.length();
        }
        return size;
    }

    private static byte[] build(List<File> pack) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = headerSize(pack);
        for (File f : pack) {
            out.writeUTF(f.getName());
            out.writeChar(offset);
            out.writeChar((int) f.length());
            offset += f.length();
        }
        out.writeUTF("*EOF*");
        for (File f : pack) {
            out.write(Files.readAllBytes(f.toPath()));
        }
        return bytes.toByteArray();
    }
}
