package info.quavilor.common.typesystem;

/**
 * An object's version number. NONE (0) stands for "no version", ANY for "whatever is stored";
 * both are special and never stored. Versions travel as ETags: the number in quotes.
 */
public class Version {

    public static final Version NONE = new Version(0);
    public static final Version ANY = new Version(-1);

    private final long number;

    public Version(long number) {
        this.number = number;
    }

    /**
     * Reads an ETag ("3"), a bare number or "*".
     */
    public static Version parse(String value) {
        String v = value.trim().replace("\"", "");
        if (v.equals("*")) {
            return ANY;
        }
        long n = Long.parseLong(v);
        return n == 0 ? NONE : new Version(n);
    }

    public long getNumber() {
        return number;
    }

    public boolean isNone() {
        return number == 0;
    }

    public boolean isAny() {
        return number == -1;
    }

    public boolean isSpecial() {
        return isNone() || isAny();
    }

    public Version next() {
        return new Version(number + 1);
    }

    public String getAsHeader() {
        return isAny() ? "*" : "\"" + number + "\"";
    }

    public String getAsString() {
        return isAny() ? "*" : String.valueOf(number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && number == ((Version) o).number;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(number);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
