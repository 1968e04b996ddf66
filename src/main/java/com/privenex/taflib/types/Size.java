package com.privenex.taflib.types;

/**
 * An int width and height that can be stored as a string: toString gives "width,height" and
 * fromString reads it back.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "," + height;
    }

    /**
     * Parses the "width,height" form written by toString. A malformed string throws
     * NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public static Size fromString(String str) {
        String[] parts = str.split(",");
        return new Size(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }
}
