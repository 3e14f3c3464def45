package com.privenex.taflib.types;

import android.graphics.Point;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point that round-trips through a string. toString writes the same "Point(x, y)" form as
 * android.graphics.Point, so fromString reads both.
 */
public class Point2 {
    private static final Pattern PATTERN = Pattern.compile("(-?\\d+)\\s*,\\s*(-?\\d+)");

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

    /**
     * Returns null when the string holds no "x, y" pair.
     */
    public static Point2 fromString(String str) {
        if (str == null) return null;
        Matcher m = PATTERN.matcher(str);
        if (!m.find()) return null;
        try {
            return new Point2(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}
