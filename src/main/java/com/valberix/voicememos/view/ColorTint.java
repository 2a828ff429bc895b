/*
 * Defines the fixed palette of wave colours: five tone families, each an enum of four ARGB values,
 * plus lookups from a raw colour int back to its family and to its enum constant. ColorChooser
 * uses a ColorTone ordinal and a tint ordinal as indexes when it steps through the palette.
 * Matching compares the whole int, alpha included, so a colour not in the table yields null from
 * both lookups. A luminance test reports whether a colour counts as dark.
 */
package com.valberix.voicememos.view;

import android.graphics.Color;

public class ColorTint {

    /**
     * Declaration order fixes the ordinals ColorChooser cycles through: BLUE 0, RED 1, GREEN 2,
     * PINK 3, YELLOW 4. Reordering the constants changes the colour sequence.
     */
    public enum ColorTone {
        BLUE, RED, GREEN, PINK, YELLOW
    }

    /**
     * Interface to use any kind of enum for try to get a colour
     */
    public interface Tint {
        /**
         * @return the colour
         */
        int getColor();

        /**
         * @return the index of the enum value
         */
        int ordinal();
    }

    /**
     * Tests the families in turn and returns the first one that holds the colour. All twenty
     * values are distinct, so at most one can match; any colour outside the table gives null.
     */
    public static ColorTone findColorToneByColor(int color) {
        if (BlueTint.isContainColor(color)) return ColorTone.BLUE;
        if (RedTint.isContainColor(color)) return ColorTone.RED;
        if (PinkTint.isContainColor(color)) return ColorTone.PINK;
        if (GreenTint.isContainColor(color)) return ColorTone.GREEN;
        if (YellowTint.isContainColor(color)) return ColorTone.YELLOW;
        return null;
    }

    /**
     * Each family's getColorTintByColor runs only after its isContainColor succeeds, so a non-null
     * result is the matching constant; unknown colours give null.
     */
    public static Tint findColorTintByColor(int color) {
        if (BlueTint.isContainColor(color)) return BlueTint.getColorTintByColor(color);
        if (RedTint.isContainColor(color)) return RedTint.getColorTintByColor(color);
        if (PinkTint.isContainColor(color)) return PinkTint.getColorTintByColor(color);
        if (GreenTint.isContainColor(color)) return GreenTint.getColorTintByColor(color);
        if (YellowTint.isContainColor(color)) return YellowTint.getColorTintByColor(color);
        return null;
    }

    public static boolean isColorDark(int color) {
        // Darkness is one minus weighted luminance on a 0 to 1 scale. For BLUE 0xFF2196f3, red 33,
        // green 150 and blue 243 give 0.299*33 + 0.587*150 + 0.114*243 = 125.619. Divided by 255
        // that is about 0.493, so darkness is about 0.507 and the colour counts as dark. Alpha is
        // ignored.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // A darkness of exactly 0.5 falls to the dark branch.
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    /**
     * Each tint enum holds four constants whose ordinals 0 to 3 ColorChooser uses as the index
     * within a tone. The enum's built-in ordinal() satisfies the method Tint declares.
     */
    public enum BlueTint implements Tint {
        BLUE(0xFF2196f3), LIGHT_BLUE(0xFF80d8ff), CYAN(0xFF00bcd4), INDIGO(0xFF3f51b5);

        private final int colorHexCode;

        BlueTint(final int colorHexCode) {
            this.colorHexCode = colorHexCode;
        }

        public int getColor() {
            return colorHexCode;
        }

        /**
         * Linear scan over the four values; returns true on the first exact match.
         */
        public static boolean isContainColor(int color) {
            for (BlueTint c : BlueTint.values()) {
                if (c.colorHexCode == color) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null when the colour is not one of the four, so callers either check
         * isContainColor first or handle null.
         */
        public static BlueTint getColorTintByColor(int color) {
            if (BLUE.colorHexCode == color) return BlueTint.BLUE;
            if (LIGHT_BLUE.colorHexCode == color) return BlueTint.LIGHT_BLUE;
            if (CYAN.colorHexCode == color) return BlueTint.CYAN;
            if (INDIGO.colorHexCode == color) return BlueTint.INDIGO;
            return null;
        }
    }

    public enum RedTint implements Tint {
        RED(0xFFc62828), LIGHT_PURPLE(0xFFd500f9), PURPLE(0xFF9c27b0), DEEP_PURPLE(0xFFb388ff);

        private final int colorHexCode;

        RedTint(final int colorHexCode) {
            this.colorHexCode = colorHexCode;
        }

        public int getColor() {
            return colorHexCode;
        }

        public static boolean isContainColor(int color) {
            for (RedTint c : RedTint.values()) {
                if (c.colorHexCode == color) {
                    return true;
                }
            }
            return false;
        }

        public static RedTint getColorTintByColor(int color) {
            if (RED.colorHexCode == color) return RedTint.RED;
            if (LIGHT_PURPLE.colorHexCode == color) return RedTint.LIGHT_PURPLE;
            if (PURPLE.colorHexCode == color) return RedTint.PURPLE;
            if (DEEP_PURPLE.colorHexCode == color) return RedTint.DEEP_PURPLE;
            return null;
        }
    }

    public enum PinkTint implements Tint {
        PINK(0xFFe91e63), DARK_PINK(0xFFad1457), PURPLE_PINK(0xFFea80fc), LIGHT_PINK(0xFFf06292);

        private final int colorHexCode;

        PinkTint(final int colorHexCode) {
            this.colorHexCode = colorHexCode;
        }

        public int getColor() {
            return colorHexCode;
        }

        public static boolean isContainColor(int color) {
            for (PinkTint c : PinkTint.values()) {
                if (c.colorHexCode == color) {
                    return true;
                }
            }
            return false;
        }

        public static PinkTint getColorTintByColor(int color) {
            if (PINK.colorHexCode == color) return PinkTint.PINK;
            if (DARK_PINK.colorHexCode == color) return PinkTint.DARK_PINK;
            if (PURPLE_PINK.colorHexCode == color) return PinkTint.PURPLE_PINK;
            if (LIGHT_PINK.colorHexCode == color) return PinkTint.LIGHT_PINK;
            return null;
        }
    }

    public enum GreenTint implements Tint {
        GREEN(0xFF4caf50), LIGHT_GREEN(0xFF8bc34a), LIME(0xFF827717), DARK_TEAL(0xFF00695c);

        private final int colorHexCode;

        GreenTint(final int colorHexCode) {
            this.colorHexCode = colorHexCode;
        }

        public int getColor() {
            return colorHexCode;
        }

        public static boolean isContainColor(int color) {
            for (GreenTint c : GreenTint.values()) {
                if (c.colorHexCode == color) {
                    return true;
                }
            }
            return false;
        }

        public static GreenTint getColorTintByColor(int color) {
            if (GREEN.colorHexCode == color) return GreenTint.GREEN;
            if (LIGHT_GREEN.colorHexCode == color) return GreenTint.LIGHT_GREEN;
            if (LIME.colorHexCode == color) return GreenTint.LIME;
            if (DARK_TEAL.colorHexCode == color) return GreenTint.DARK_TEAL;
            return null;
        }
    }

    public enum YellowTint implements Tint {
        /**
         * Same shape as the other tint enums: a fixed ARGB value per constant, a linear
         * containment test, and a constant-by-constant lookup that returns null on no match.
         */
        YELLOW(0xFFfbc02d), AMBER(0xFFffc107), ORANGE(0xFFff9800), DEEP_ORANGE(0xFFff5722);

        private final int colorHexCode;

        YellowTint(final int colorHexCode) {
            this.colorHexCode = colorHexCode;
        }

        public int getColor() {
            return colorHexCode;
        }

        public static boolean isContainColor(int color) {
            for (YellowTint c : YellowTint.values()) {
                if (c.colorHexCode == color) {
                    return true;
                }
            }
            return false;
        }

        public static YellowTint getColorTintByColor(int color) {
            if (YELLOW.colorHexCode == color) return YellowTint.YELLOW;
            if (AMBER.colorHexCode == color) return YellowTint.AMBER;
            if (ORANGE.colorHexCode == color) return YellowTint.ORANGE;
            if (DEEP_ORANGE.colorHexCode == color) return YellowTint.DEEP_ORANGE;
            return null;
        }
    }

}
