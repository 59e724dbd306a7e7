package app.util;

/**
 * Names of vault files. The vault keeps each file under its original name (only the ".ealv" suffix
 * is added), so decoding a stored name gives the name itself.
 */
public class NameEncoder {
    public static String decode(String name) {
        return name;
    }
}
