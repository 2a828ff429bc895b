package com.valberix.voicememos.view;

/**
 * This is calculate the next color which will be set for the wave view of a record. If the record is a new one,
 * it generate sequentially a color for the wave from the available colors.
 */
public class ColorChooser {

    private ColorTint.Tint currentColor;

    /**
     * Starts at -1 so the first generated colour uses tone index 0.
     */
    private int currentColorToneIndex = -1;
    private int currentColorIndex = 0;
    private int colorTonesCount = ColorTint.ColorTone.values().length;
    private ColorTint.Tint nextColor;

    /**
     * Number of tints per tone; each Tint enum holds exactly four values, so raising it would
     * overrun the arrays.
     */
    private static final int TINT_STEP = 4;

    /**
     * Set the next colour into the {@link #nextColor}
     *
     * @return next colour
     */
    private int generateNextColor() {
        // Walks every tone at one tint index, then moves to the next index: 5 tones x 4 tints give
        // 20 colours before repeating.
        currentColorToneIndex++;
        if (currentColorToneIndex >= colorTonesCount) {
            currentColorToneIndex = 0;
            currentColorIndex++;
            if (currentColorIndex >= TINT_STEP) {
                currentColorIndex = 0;
            }
        }
        // Order follows ColorTone: BLUE, RED, GREEN, PINK, YELLOW.
        ColorTint.ColorTone colorTone = ColorTint.ColorTone.values()[currentColorToneIndex];
        switch (colorTone) {

            case BLUE:
                nextColor = ColorTint.BlueTint.values()[currentColorIndex];
                break;
            case GREEN:
                nextColor = ColorTint.GreenTint.values()[currentColorIndex];
                break;
            case RED:
                nextColor = ColorTint.RedTint.values()[currentColorIndex];
                break;
            case PINK:
                nextColor = ColorTint.PinkTint.values()[currentColorIndex];
                break;
            case YELLOW:
                nextColor = ColorTint.YellowTint.values()[currentColorIndex];
                break;
            default:
                nextColor = ColorTint.PinkTint.PINK;
        }
        return nextColor.getColor();
    }

    /**
     * Firstly you should call {@link #setCurrentLastColor(int)} to set the start color.
     * Ask next colour and change {@link #currentColor}
     *
     * @param forceGenerate force passing the start colour
     * @return the next colour
     */
    public int getNextColor(boolean forceGenerate) {
        // A colour already waiting is returned as is; a new one is generated only on the first
        // call or when forced.
        if (nextColor == null || forceGenerate) {
            generateNextColor();
        } else {
            currentColor = ColorTint.findColorTintByColor(nextColor.getColor());
            return nextColor.getColor();
        }

        // if next color is not a new color save it as the current color
        if (currentColor == null || forceGenerate) {
            currentColor = ColorTint.findColorTintByColor(nextColor.getColor());
        }
        return nextColor.getColor();
    }

    /**
     * @return the current record colour was set or generate
     */
    public ColorTint.Tint getCurrentColor() {
        return currentColor;
    }

    /**
     * Set the current colour
     *
     * @param color current colour
     */
    public void setCurrentLastColor(int color) {
        // A colour outside every tint leaves both indexes unchanged and sets the current colour to
        // null.
        ColorTint.ColorTone tone = ColorTint.findColorToneByColor(color);
        currentColor = ColorTint.findColorTintByColor(color);
        if (tone != null) {
            currentColorToneIndex = tone.ordinal();
        }

        if (currentColor != null) {
            // Tint ordinal is used as the index into the tint arrays, so sequence continues after
            // the given colour.
            currentColorIndex = currentColor.ordinal();
        }
    }

}
