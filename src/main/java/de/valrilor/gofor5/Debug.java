package de.valrilor.gofor5;

public final class Debug {

    /**
     * Helfer für Logging.
     * @param colorValue Farbe
     * @return Rückgabe "Farbe ."
     */
    static String getMyColorNumber(int colorValue) {
        // Compares against resource IDs held in MY_COLORS, not against resolved ARGB values.
        if (ColorCombo.MY_COLORS[0] != colorValue) {
            for (int i = 1; i < ColorCombo.MY_COLORS.length; i++) {
                if (colorValue == ColorCombo.MY_COLORS[i]) {
                    return "Farbe " + i;
                }
            }
            return "Farbe unbekannt";
        } else {
            return "Farbe 0";
        }
    }

    /**
     * Hilfsmethode zur Anzeige menschenfreundlicher Koordinaten im logcat.
     * @param position Position auf dem Spielfeld
     * @return Koordinaten im logcat Format
     */
    static String stringCoords(int position) {
        // Assumes a board 9 columns wide. For example, position 20 gives row 2, column 2.
        int row = position / GameModel.NUM_COLS;
        int column = position % GameModel.NUM_COLS;
        return "[ " + row + " | " + column + " ]";
    }
}
