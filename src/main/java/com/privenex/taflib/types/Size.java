/*
 * Plain mutable width and height pair; toString prints it as Size(width, height).
 */
package com.privenex.taflib.types;

/**
 * Width and height in pixels.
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
        return "Size(" + width + ", " + height + ")";
    }
}
