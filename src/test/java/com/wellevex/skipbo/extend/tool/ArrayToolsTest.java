/*
 * Checks ArrayTools.handleJsonData, which encodes a card game state JSON into stacks of 0/1 float
 * planes, each row holding 13 columns. encode() runs the callback form and keeps either the planes
 * or the error message; the history test uses the form that returns the array directly. cells()
 * prints a plane's set cells as "row,col" pairs so expected planes can be written as short
 * strings, with row() and FULL_ROW for rows where all 13 cells are set.
 */
package com.wellevex.skipbo.extend.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayToolsTest {

    /** The set cells of a plane as "row,col" pairs, in row order. */
    static String cells(float[][] plane) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < plane.length; r++) {
            for (int c = 0; c < plane[r].length; c++) {
                // Only cells equal to exactly 1 count; a space goes before every pair but the
                // first, so cells (0,2) and (2,12) print as "0,2 2,12".
                if (plane[r][c] == 1) sb.append(sb.length() == 0 ? "" : " ").append(r).append(',').append(c);
            }
        }
        return sb.toString();
    }

    /**
     * All 13 columns, 0 to 12, of row 0.
     */
    private static final String FULL_ROW = "0,0 0,1 0,2 0,3 0,4 0,5 0,6 0,7 0,8 0,9 0,10 0,11 0,12";

    static String row(int r) {
        // Each pair starts with "0,", so row(3) turns "0,12" into "3,12" and leaves the column
        // untouched.
        return FULL_ROW.replace("0,", r + ",");
    }

    private float[][][][] planes;
    private String error;

    /**
     * Both fields are cleared first so that each call's outcome stands alone; they are read right
     * after this call returns.
     */
    private void encode(String json) {
        planes = null;
        error = null;
        ArrayTools.handleJsonData(json, 1, new ArrayTools.OnHandleCallback() {
            @Override
            public void onSuccess(float[][][][] valueSet) {
                planes = valueSet;
            }

            @Override
            public void onFailed(String errorMsg) {
                error = errorMsg;
            }
        });
    }

    @Test
    public void fourPlayerStateGivesItsPlanes() {
        encode("{\"hand\":[3,-1,13,5,12],\"oppo_hand\":[[1,2],[],[7]],\"player_num\":4,"
                + "\"discard\":[[[12,5,7],[],[],[]],[[1]],[[],[2]],[[],[],[3]]],"
                + "\"stock\":[5,0,13,2],\"stock_left\":[3,1,0,10],\"building\":[0,12,-1,13],\"seat\":2,\"style\":1}");
        assertNull(error);
        // planes[0] is the first stack; a state without history gives 28 planes.
        float[][][] p = planes[0];
        assertEquals(28, p.length);
        // Row is the hand position and column the card value minus 1: 3 at position 0 gives 0,2,
        // 13 at position 2 gives 2,12, and -1 at position 1 sets nothing.
        assertEquals("0,2 2,12 3,4 4,11", cells(p[0]));
        // opponent i lands in plane 3-i
        assertEquals("0,6", cells(p[1]));
        assertEquals("", cells(p[2]));
        // Opponent 0's cards 1 and 2 take one row each, at columns 0 and 1.
        assertEquals("0,0 1,1", cells(p[3]));
        // seats reordered 0,3,2,1 into blocks 4-7, 8-11, 12-15, 16-19; a rising card starts a new row
        assertEquals("0,6 1,4 1,11", cells(p[4]));
        // Seat 3, second in the order, fills block 8-11; its third pile holds 3, so plane 10 gets
        // column 2.
        assertEquals("0,2", cells(p[10]));
        assertEquals("0,1", cells(p[13]));
        assertEquals("0,0", cells(p[16]));
        for (int i : new int[]{5, 6, 7, 8, 9, 11, 12, 14, 15, 17, 18, 19}) assertEquals("", cells(p[i]));
        // stock top in row 0, then stock_left-1 full rows (at most 4)
        assertEquals("0,4 " + row(1) + " " + row(2), cells(p[20]));
        // Seat 3 is second in the order: stock 2 gives column 1, and stock_left 10 would give 9
        // rows but is capped at 4.
        assertEquals("0,1 " + row(1) + " " + row(2) + " " + row(3) + " " + row(4), cells(p[21]));
        assertEquals("0,12", cells(p[22]));
        // Seat 1's stock 0 sets no cell, and stock_left 1 leaves no full rows.
        assertEquals("", cells(p[23]));
        assertEquals("0,0 1,12", cells(p[24]));
        // Seat 2 is the "seat" field, which fills row 2 of plane 25.
        assertEquals(row(2), cells(p[25]));
        assertEquals(FULL_ROW + " " + row(1) + " " + row(2) + " " + row(3) + " " + row(4), cells(p[26]));
        assertEquals("", cells(p[27]));
    }

    @Test
    public void threePlayerStateSkipsTheMissingSeat() {
        encode("{\"hand\":[],\"oppo_hand\":[[1],[2],[3]],\"player_num\":3,"
                + "\"discard\":[[[4]],[[5]],[[6]]],\"stock\":[7,8,9],\"stock_left\":[0,0,0],"
                + "\"building\":[],\"seat\":0,\"style\":0}");
        assertNull(error);
        float[][][] p = planes[0];
        assertEquals("0,0", cells(p[3]));
        assertEquals("0,1", cells(p[2]));
        assertEquals("", cells(p[1]));
        // seats 0,2,1 fill blocks 0, 2 and 3; block 1 stays empty
        assertEquals("0,3", cells(p[4]));
        assertEquals("", cells(p[8]));
        assertEquals("0,5", cells(p[12]));
        assertEquals("0,4", cells(p[16]));
        assertEquals("0,6", cells(p[20]));
        assertEquals("", cells(p[21]));
        assertEquals("0,8", cells(p[22]));
        assertEquals("0,7", cells(p[23]));
        assertEquals("", cells(p[26]));
        assertEquals(FULL_ROW + " " + row(1) + " " + row(2) + " " + row(3) + " " + row(4), cells(p[27]));
    }

    @Test
    public void badStateIsReportedNotThrown() {
        // A hand card of 0 maps to column -1, so encoding fails; the error is passed to onFailed
        // instead of being thrown.
        encode("{\"hand\":[0]}");
        assertNull(planes);
        assertTrue(error, error.contains("ArrayIndexOutOfBounds"));
        encode("{\"hand\":[1]}");
        // A valid hand with no oppo_hand fails with a message naming that key.
        assertTrue(error, error.contains("oppo_hand"));
        encode("not json");
        assertTrue(error, error.contains("JSONException"));
    }

    @Test
    public void historyPlanesFollowEachTurn() {
        String turn = "{\"action_seq\":[{\"building_list\":[4,0,-1,12],\"destination\":0,\"type\":1002,\"tile\":13},"
                + "{\"building_list\":[5,0,-1,12],\"destination\":1,\"type\":1004,\"tile\":13}],"
                + "\"self_discard\":[2,2,14],\"nxt_ply_discard\":[],\"nxt_nxt_ply_discard\":[13],"
                + "\"self_stock\":1,\"nxt_ply_stock\":0,\"nxt_nxt_ply_stock\":13}";
        // A state with history gives 51 planes instead of 28.
        float[][][] p = ArrayTools.handleJsonData("{\"hand\":[1],\"player_num\":4,\"discard\":[[],[],[],[]],"
                + "\"stock\":[0,0,0,0],\"stock_left\":[0,0,0,0],\"building\":[],"
                + "\"history\":{\"nxt_ply\":[" + turn + "],\"nxt_nxt_ply\":[]}}")[0];
        assertEquals(51, p.length);
        assertEquals("0,0", cells(p[0]));
        // building tops per action; the first action's target pile also marks the card below
        assertEquals("0,3 0,4 0,5", cells(p[15]));
        assertEquals("0,0", cells(p[16]));
        assertEquals("", cells(p[17]));
        assertEquals("0,12", cells(p[18]));
        assertEquals("0,4", cells(p[19]));
        assertEquals("0,4", cells(p[23]));
        assertEquals("", cells(p[24]));
        assertEquals("0,1", cells(p[27]));
        assertEquals("0,12", cells(p[29]));
        assertEquals("0,0", cells(p[30]));
        assertEquals("", cells(p[31]));
        assertEquals("0,12", cells(p[32]));
        assertEquals("", cells(p[33]));
    }
}
