/*
 * Plain data holder for one board cell: image views and text labels for its value and nine notes,
 * status flags, and its size and origin. All fields are public and are set and read by other code.
 */
package com.elvenor.blocksSudokuSGGP;

import android.widget.ImageView;
import android.widget.TextView;

public class Cell {
    public ImageView btnCell;
    public ImageView imgCell;

    public ImageView imgSelected;
    public ImageView imgWrong;
    public ImageView imgSame;
    /**
     * These flags are boxed Boolean, so each one is null, not false, until it is assigned.
     * Unboxing an unset flag in a condition throws NullPointerException.
     */
    public Boolean isCellFilled;
    public Boolean isCellTempFilled;
    public Boolean isInCompletedBlock;
    public Boolean isInCompletedTempBlock;
    public Boolean isConflicted;
    public Boolean isProvided;
    public Boolean isSelected;
    public Boolean isEnteredNote1;
    public Boolean isEnteredNote2;
    public Boolean isEnteredNote3;
    public Boolean isEnteredNote4;
    public Boolean isEnteredNote5;
    public Boolean isEnteredNote6;
    public Boolean isEnteredNote7;
    public Boolean isEnteredNote8;
    public Boolean isEnteredNote9;
    public Boolean isEnteredValue;

    public Boolean doesPiece1Fit;
    public Boolean doesPiece2Fit;
    public Boolean doesPiece3Fit;

    public Boolean isFakeCell;
    public Boolean isMatchSelected;
    public Boolean isCellAnimating;
    public Boolean isCellAnimatingWaiting;

    public double cellSize;
    public double cellOrginX;
    public double cellOrginY;

    public TextView lblValue;
    public TextView lblNote1;
    public TextView lblNote2;
    public TextView lblNote3;
    public TextView lblNote4;
    public TextView lblNote5;
    public TextView lblNote6;
    public TextView lblNote7;
    public TextView lblNote8;
    public TextView lblNote9;
}
