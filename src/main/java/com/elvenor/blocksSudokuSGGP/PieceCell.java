/*
 * Public data holder for one square of a piece: three image views, a location as doubles and an
 * int, view offsets, and a boxed fill flag that starts null.
 */
package com.elvenor.blocksSudokuSGGP;

import android.widget.ImageView;

public class PieceCell {

    public ImageView viewPieceCell;
    public ImageView viewPieceColorHighlight;
    public ImageView viewPieceCellBackgroundBoarder;

    public double intPieceLocationX;
    public double intPieceLocationY;

    public int intPieceLocation;
    public Boolean isPieceCellFilled;

    public double pieceViewOffsetX;
    public double pieceViewOffsetY;

}
