/*
 * Encodes a JSON snapshot of a card table as a batch of 5x13 planes for a model, where each cell
 * holds 0 or 1. The callback variant builds 28 planes covering own and opponent hands, discard,
 * stock and building piles, seat, style and a three-player flag, and passes the result or the
 * exception text to OnHandleCallback. The returning variant builds 51 planes, replacing opponent
 * hands and flags with two per-turn history blocks. Helpers only ever set cells to 1 in the shared
 * array, so their order does not change the result, only which missing key aborts first.
 */
package com.wellevex.skipbo.extend.tool;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrayTools {

    /**
     * Planes are 0 own hand, 1-3 opponents, 4-19 discards, 20-23 stock, 24 building, 25 seat, 26
     * style and 27 three-player. onSuccess runs inside the try, so an exception it throws is also
     * passed to onFailed.
     */
    public static void handleJsonData(String jsonData, int gameMode, OnHandleCallback callback) {
        try {
            JSONObject rootObj = new JSONObject(jsonData);
            float[][][][] input = new float[1][28][5][13];

            //手牌
            handleHandData(rootObj, input);
            //对手牌
            handleOppoHandData(rootObj, input);
            //弃牌区
            handleDiscardData(rootObj, input);
            //底牌
            handleStockData(rootObj, input);
            //建筑堆
            handleBuildingData(rootObj, input);
            //座位、模式及人数
            handleStyle(rootObj, input);
            callback.onSuccess(input);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed(e.toString());
        }

    }

    /**
     * Writes plane 0, planes 4-24 and the history blocks 15-32 and 33-50, while planes 1-3 are
     * left 0. A failure only prints the stack trace, and the array is returned with whatever was
     * set before the exception.
     */
    public static float[][][][] handleJsonData(String jsonData) {
        float[][][][] input = new float[1][51][5][13];
        try {
            JSONObject rootObj = new JSONObject(jsonData);
            //手牌
            handleHandData(rootObj, input);
            //弃牌区
            handleDiscardData(rootObj, input);
            //底牌
            handleStockData(rootObj, input);
            //建筑堆
            handleBuildingData(rootObj, input);
            //历史游戏数据
            handleHistoryNxtPlyData(rootObj, "nxt_ply", 15, input);
            handleHistoryNxtPlyData(rootObj, "nxt_nxt_ply", 33, input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Hand slot a (first five only) goes to row a, and value v goes to column v-1. A -1 or a value
     * above 13 is skipped. A 0 or another negative value indexes below column 0 and throws, which
     * aborts the whole encoding. Example: [3, -1, 13] sets (0,2) and (2,12).
     */
    private static void handleHandData(JSONObject rootObj, float[][][][] input) throws Exception {
        JSONArray handData = rootObj.getJSONArray("hand");
        int i = 0;
        float[][] selfHand = input[0][i];
        for (int a = 0; a < handData.length() && a < 5; a++) {
            int grid = handData.getInt(a);
            if (grid != -1 && grid <= 13) {
                selfHand[a][grid - 1] = 1;
            }
        }
    }

    private static void handleOppoHandData(JSONObject rootObj, float[][][][] input) throws Exception {
        JSONArray oppoHandData = rootObj.getJSONArray("oppo_hand");
        int playerNum = rootObj.getInt("player_num");
        // Opponent i lands in plane 3-i, so oppo_hand[0] fills plane 3. In three-player games the
        // third entry is skipped and plane 1 stays empty.
        for (int i = 0; i < oppoHandData.length() && i < 3; i++) {
            if (playerNum == 3 && i == 2) continue;
            JSONArray oppoSingleHandData = oppoHandData.getJSONArray(i);
            if (oppoSingleHandData == null) continue;
            float[][] oppoHand = input[0][3 - i];
            for (int a = 0; a < oppoSingleHandData.length() && a < 5; a++) {
                int grid = oppoSingleHandData.getInt(a);
                if (grid != -1 && grid <= 13) {
                    oppoHand[a][grid - 1] = 1;
                }
            }
        }
    }

    private static void handleDiscardData(JSONObject rootObj, float[][][][] input) throws Exception {
        JSONArray discardData = rootObj.getJSONArray("discard");
        int playerNum = rootObj.getInt("player_num");
        // Reorders seats to [0, n-1, ..., 1], which is 0,3,2,1 for four players and 0,2,1 for
        // three. discard needs at least player_num lists or getJSONArray throws.
        JSONArray discardDataTemp = new JSONArray();
        discardDataTemp.put(discardData.getJSONArray(0));
        for (int i = playerNum - 1; i >= 1; i--) {
            discardDataTemp.put(discardData.getJSONArray(i));
        }
        int rows = 0;
        // Seat block i covers planes 4i+4 to 4i+7, with pile j in plane j+4i+4. With three players
        // block 1 is skipped without consuming an entry, so the reordered seats fill blocks 0, 2
        // and 3.
        for (int i = 0; i < 4; i++) {
            if (playerNum == 3 && i == 1) continue;
            JSONArray oppoSingleDiscardData = discardDataTemp.getJSONArray(rows);
            rows++;
            if (oppoSingleDiscardData == null) continue;
            for (int j = 0; j < oppoSingleDiscardData.length() && j < 4; j++) {
                JSONArray singleDiscardData = oppoSingleDiscardData.getJSONArray(j);
                if (singleDiscardData == null || singleDiscardData.length() == 0) continue;
                //从最后一张弃牌倒序填充，遇到不递减的相邻牌时换到下一行
                float[][] discard = input[0][j + i * 4 + 4];
                int index = 0;
                // Walks the pile from its last card backwards. The row stays the same while the
                // earlier card is higher than the one after it, and advances otherwise.
                // Short-circuiting means ++index runs only for two valid, non-descending cards,
                // and needing a fifth row ends the walk. A -1 card is skipped and keeps its
                // predecessor on the same row. Example: [12, 5, 7] puts 7 in row 0, 5 in row 1,
                // and 12 also in row 1.
                for (int k = singleDiscardData.length() - 1; k >= 0; k--) {
                    int grid = singleDiscardData.optInt(k, -1);
                    int next = singleDiscardData.optInt(k + 1, -1);
                    if (grid == -1 || next == -1 || grid > next || ++index <= 4) {
                        if (grid != -1 && grid <= 13) {
                            discard[index][grid - 1] = 1;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }

    private static void handleStockData(JSONObject rootObj, float[][][][] input) throws Exception {
        int playerNum = rootObj.getInt("player_num");
        JSONArray stockData = rootObj.getJSONArray("stock");
        JSONArray stockLeftData = rootObj.getJSONArray("stock_left");
        // Uses the same seat reordering as the discards, so stock and stock_left each need at
        // least player_num entries.
        JSONArray stockDataTemp = new JSONArray();
        stockDataTemp.put(stockData.getInt(0));
        JSONArray stockLeftDataTemp = new JSONArray();
        stockLeftDataTemp.put(stockLeftData.getInt(0));
        for (int i = playerNum - 1; i >= 1; i--) {
            stockDataTemp.put(stockData.getInt(i));
            stockLeftDataTemp.put(stockLeftData.getInt(i));
        }
        int rows = 0;
        // Each seat goes to plane 20+i, with plane 21 skipped for three players. rows counts only
        // processed seats, so rows-1 indexes the reordered lists.
        for (int i = 0; i < 4; i++) {
            if (playerNum == 3 && i == 1) continue;
            float[][] stock = input[0][20 + i];
            rows++;
            int stockTop = stockDataTemp.getInt(rows - 1);
            // Row 0 holds the top card if it is 1 to 13, and rows 1 to min(left-1, 4) are filled
            // entirely. Example: stock_left 3 fills rows 1 and 2, while 1 or less fills none.
            if (stockTop >= 1 && stockTop <= 13) {
                stock[0][stockTop - 1] = 1;
            }
            for (int j = 1; j < stockLeftDataTemp.getInt(rows - 1) && j < 5; j++) {
                for (int k = 0; k < 13; k++) {
                    stock[j][k] = 1;
                }
            }
        }
    }

    /**
     * Unlike the other planes, a building value is already a zero-based column from 0 to 12, and
     * out-of-range values are skipped rather than throwing. Pile a goes to row a of plane 24.
     */
    private static void handleBuildingData(JSONObject rootObj, float[][][][] input) throws Exception {
        JSONArray buildingData = rootObj.getJSONArray("building");
        float[][] building = input[0][24];
        for (int a = 0; a < buildingData.length() && a < 5; a++) {
            int grid = buildingData.getInt(a);
            if (grid >= 0 && grid < 13) {
                building[a][grid] = 1;
            }

        }
    }

    private static void handleStyle(JSONObject rootObj, float[][][][] input) throws Exception {
        int seat = rootObj.getInt("seat");
        // seat picks a whole row of plane 25, so it must be 0 to 4 or this throws.
        Arrays.fill(input[0][25][seat], 1);
        // style为1时第26层全部置1
        int style = rootObj.getInt("style");
        if (style == 1) {
            for (int i = 0; i < input[0][26].length; i++) {
                Arrays.fill(input[0][26][i], 1);
            }
        }
        // 三人局时第27层全部置1
        int playerNum = rootObj.getInt("player_num");
        if (playerNum == 3) {
            for (int i = 0; i < input[0][27].length; i++) {
                Arrays.fill(input[0][27][i], 1);
            }
        }
    }

    /*
       (0-3)四个建筑堆在各步动作中的top数
       (4-7)type为1002且目的地为该建筑堆时的top数
       (8-11)tile为13且目的地为该建筑堆时的top数
       (12)self的弃牌区
       (13)nxt_player的弃牌区
       (14)nxt_nxt_player的弃牌区
       (15)self的底牌top数
       (16)nxt_player的底牌top数
       (17)nxt_nxt_player的底牌top数
    */
    private static void handleHistoryNxtPlyData(JSONObject rootObj, String historyKey, int firstIndex, float[][][][] input) throws Exception {
        // Writes 18 planes starting at firstIndex, with one row per history entry (first five
        // only). These are the building-pile planes listed above, then discard and stock planes
        // for three seats. Keys are read with getX, so a missing one throws.
        JSONObject historyObj = rootObj.getJSONObject("history");
        JSONArray nxt_ply = historyObj.getJSONArray(historyKey);
        for (int i = 0; i < 4; i++) {
            float[][] creation = input[0][firstIndex + i];
            float[][] finished = input[0][firstIndex + 4 + i];
            float[][] present = input[0][firstIndex + 8 + i];
            for (int j = 0; j < nxt_ply.length() && j < 5; j++) {
                JSONObject singleNxtPly = nxt_ply.getJSONObject(j);
                if (singleNxtPly == null) continue;
                JSONArray actionSeq = singleNxtPly.getJSONArray("action_seq");
                for (int k = 0; k < actionSeq.length(); k++) {
                    JSONObject action = actionSeq.getJSONObject(k);
                    if (action == null) continue;
                    JSONArray building_list = action.getJSONArray("building_list");
                    int top = building_list.getInt(i);
                    if (top >= 0 && top < 13) {
                        creation[j][top] = 1;
                    }
                    int destination = action.getInt("destination");
                    int type = action.getInt("type");
                    // Only for the turn's first action that targets pile i and is not of type
                    // 1004, the column before top is also marked, with 0 wrapping to 12. Example:
                    // top 4 also sets column 3.
                    if (k == 0 && destination == i && type != 1004) {
                        if (top > 0) {
                            creation[j][top - 1] = 1;
                        } else if (top == 0) {
                            creation[j][12] = 1;
                        }
                    }
                    if (type == 1002 && destination == i) {
                        top = building_list.getInt(i);
                        if (top >= 0 && top < 13) {
                            finished[j][top] = 1;
                        }
                    }
                    if (action.getInt("tile") == 13 && destination == i && type != 1004) {
                        top = building_list.getInt(i);
                        if (top >= 0 && top < 13) {
                            present[j][top] = 1;
                        }
                    }
                }
            }
        }

        float[][] selfDiscard = input[0][firstIndex + 12];
        float[][] nxtPlyDiscard = input[0][firstIndex + 13];
        float[][] nxtNxtPlyDiscard = input[0][firstIndex + 14];
        float[][] selfStock = input[0][firstIndex + 15];
        float[][] nxtPlyStock = input[0][firstIndex + 16];
        float[][] nxtNxtPlyStock = input[0][firstIndex + 17];
        // Every value from 1 to 13 in a discard list is ORed into the entry's single row, so order
        // and repeats within the list are lost. Stock fields are single one-hot values.
        for (int i = 0; i < nxt_ply.length() && i < 5; i++) {
            JSONObject singleNxtPly = nxt_ply.getJSONObject(i);
            if (singleNxtPly == null) continue;
            //自己的弃牌区
            JSONArray self_discard = singleNxtPly.getJSONArray("self_discard");
            for (int j = 0; j < self_discard.length(); j++) {
                int grid = self_discard.getInt(j);
                if (grid >= 1 && grid <= 13) {
                    selfDiscard[i][grid - 1] = 1;
                }
            }
            //下家的弃牌区
            JSONArray nxt_ply_discard = singleNxtPly.getJSONArray("nxt_ply_discard");
            for (int j = 0; j < nxt_ply_discard.length(); j++) {
                int grid = nxt_ply_discard.getInt(j);
                if (grid >= 1 && grid <= 13) {
                    nxtPlyDiscard[i][grid - 1] = 1;
                }
            }
            //下下家的弃牌区
            JSONArray nxt_nxt_ply_discard = singleNxtPly.getJSONArray("nxt_nxt_ply_discard");
            for (int j = 0; j < nxt_nxt_ply_discard.length(); j++) {
                int grid = nxt_nxt_ply_discard.getInt(j);
                if (grid >= 1 && grid <= 13) {
                    nxtNxtPlyDiscard[i][grid - 1] = 1;
                }
            }
            //自己的底牌区
            int self_stock = singleNxtPly.getInt("self_stock");
            if (self_stock >= 1 && self_stock <= 13) {
                selfStock[i][self_stock - 1] = 1;
            }
            //下家的底牌区
            int nxt_ply_stock = singleNxtPly.getInt("nxt_ply_stock");
            if (nxt_ply_stock >= 1 && nxt_ply_stock <= 13) {
                nxtPlyStock[i][nxt_ply_stock - 1] = 1;
            }
            //下下家的底牌区
            int nxt_nxt_ply_stock = singleNxtPly.getInt("nxt_nxt_ply_stock");
            if (nxt_nxt_ply_stock >= 1 && nxt_nxt_ply_stock <= 13) {
                nxtNxtPlyStock[i][nxt_nxt_ply_stock - 1] = 1;
            }
        }

    }

    /**
     * onSuccess receives the 28-plane array, and onFailed receives the exception's toString text.
     */
    public interface OnHandleCallback {
        void onSuccess(float[][][][] valueSet);

        void onFailed(String errorMsg);
    }

}
