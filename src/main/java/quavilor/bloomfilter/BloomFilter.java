package quavilor.bloomfilter;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * A Bloom filter over the string form of its elements: no false negatives, false positives at the
 * rate its size and hash count give. Its fields are its JSON form.
 */
public class BloomFilter<T> {

    private final int bits;
    private final int hashes;
    private final long[] words;

    public BloomFilter(int bits, int hashes) {
        this.bits = bits;
        this.hashes = hashes;
        this.words = new long[(bits + 63) / 64];
    }

    public synchronized void add(T element) {
        for (int position : positions(element)) {
            words[position >>> 6] |= 1L << position;
        }
    }

    public synchronized boolean contains(T element) {
        for (int position : positions(element)) {
            if ((words[position >>> 6] & (1L << position)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Double hashing over the two halves of a 128-bit murmur3 hash.
     */
    private int[] positions(T element) {
        HashCode hash = Hashing.murmur3_128().hashString(String.valueOf(element), StandardCharsets.UTF_8);
        byte[] b = hash.asBytes();
        long h1 = 0;
        long h2 = 0;
        for (int i = 0; i < 8; i++) {
            h1 = (h1 << 8) | (b[i] & 0xff);
            h2 = (h2 << 8) | (b[i + 8] & 0xff);
        }
        int[] positions = new int[hashes];
        for (int i = 0; i < hashes; i++) {
            positions[i] = (int) Math.floorMod(h1 + i * h2, (long) bits);
        }
        return positions;
    }
}
