package com.privenex.taflib.types;

import android.graphics.Point;

/**
 * An int point that can be stored as a string: toString gives "x,y" and fromString reads it
 * back.
 */
public class Point2 {
    public int x;
    public int y;

    public Point2() {
    }

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point2(Point p) {
        this(p.x, p.y);
    }

    @Override
    public String toString() {
        return x + "," + y;
    }

    /**
     * Parses the "x,y" form written by toString. A malformed string throws
     * NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public static Point2 fromString(String str) {
        String[] parts = str.split(",");
        return new Point2(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }
}
