/*
 * Drives the TensorflowManager singleton: loading models by asset name or file path, running them
 * with a type and state JSON or with prepared arrays, and closing them. Calls implements both
 * callback interfaces and appends each callback to one log string, so a test asserts the exact
 * sequence of successes, failures and codes. The test models compute simple sums of their inputs,
 * so expected outputs are traced by hand in the comments; every test closes its model name because
 * the singleton is shared.
 */
package com.wellevex.skipbo.extend.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.wellevex.skipbo.extend.tool.callback.OnModelCallback;
import com.wellevex.skipbo.extend.tool.callback.OnRunCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TensorflowManagerTest {

    private static final String CONTROL = "src/test/assets/control.tflite";
    private static final String CARDS = "src/test/assets/cards.tflite";

    /** Records what a callback was told, in order. */
    static class Calls implements OnModelCallback, OnRunCallback {
        /**
         * One entry per callback, each ending in ";".
         */
        String log = "";
        float[] result;
        /**
         * Stays -1 until onUseTime is called.
         */
        long useTime = -1;

        @Override public void onSuccess(String modelName) { log += "ok " + modelName + ";"; }
        @Override public void onFailed(String modelName, int code, String msg) { log += "fail " + modelName + " " + code + ";"; }
        @Override public void onSuccess(float[] result) { this.result = result; log += "result;"; }
        @Override public void onFailed(int code, String msg) { log += "fail " + code + " " + msg + ";"; }
        @Override public void onUseTime(long timeMs) { useTime = timeMs; log += "time;"; }
    }

    /**
     * One instance for all tests, so models stay loaded until close() is called.
     */
    private final TensorflowManager tf = TensorflowManager.getInstance();

    /** A card state: hand, seat row 25 and whatever the caller puts in. */
    static String cards(String hand, int seat) {
        return "{\"hand\":" + hand + ",\"oppo_hand\":[],\"player_num\":4,\"discard\":[[],[],[],[]],"
                + "\"stock\":[0,0,0,0],\"stock_left\":[0,0,0,0],\"building\":[],\"seat\":" + seat + ",\"style\":0}";
    }

    static String control(int isWin) {
        // replaceAll changes offset values 2 to 7 to 0 and keeps offset_coef at 1, e.g.
        // "offset_bias":2 becomes "offset_bias":0.
        return "{\"control_dict\":{\"is_win\":" + isWin + ",\"difficult_level\":2,\"control_rate\":0.5},"
                + "\"target_distribution\":{\"neg_completion_rate\":[0.5],\"pos_completion_rate\":[0.5],\"target_stock_num\":3},"
                + "\"generate_type\":1,\"role_id\":1,\"pve_id\":1,\"history_recharge\":0,"
                + "\"init_info\":{\"hand_init_num\":5,\"stock_init_num\":10},\"current_info\":{\"hand_left_num\":2,\"stock_left_num\":4},"
                + "\"current_coin_num\":0,\"current_stock_sum\":0,\"current_buy\":0,\"consecutive_stock_cnt\":0,"
                + "\"current_wild_num\":0,\"left_turns\":0,\"current_turn\":0,\"current_turn_request_cnt\":0,\"diff\":0,"
                + "\"current_round_stock\":0,\"bTops\":[],\"hands\":[],\"stocks\":[],\"discards\":[],"
                + NewArrayToolsTest.OFFSETS.replaceAll(":[2-7]", ":0") + "}";
    }

    @Test
    public void assetModelRunsCardPlanesUntilClosed() {
        Calls c = new Calls();
        // Loads the model from the app's assets by name.
        tf.loadModelFile(RuntimeEnvironment.getApplication(), "cards", c);
        assertEquals("ok cards;", c.log);

        // outputs: cells set, sum of card values (column+1), sum of rows (row+1)
        c = new Calls();
        tf.run("cards", 1, cards("[3]", 1), c);
        assertEquals("result;time;", c.log);
        // Seat 1 fills all 13 cells of row 1: hand [3] adds 1 cell, so 14 cells, values 3 + 91 =
        // 94, rows 1 + 13 x 2 = 27.
        assertArrayEquals(new float[]{14, 94, 27}, c.result, 0);
        assertTrue(c.useTime >= 0);
        // The log is not reset, so only the result is checked; card 13 at row 1 adds 1 cell, 13 to
        // the values and 2 to the rows.
        tf.run("cards", 1, cards("[3,13]", 1), c);
        assertArrayEquals(new float[]{15, 107, 29}, c.result, 0);

        c = new Calls();
        tf.run("cards", 1, "{\"hand\":[3]}", c);
        // A state missing keys fails with code -2 and the JSONException text.
        assertTrue(c.log, c.log.startsWith("fail -2 org.json.JSONException"));

        c = new Calls();
        tf.close("cards", c);
        tf.run("cards", 1, cards("[3]", 1), c);
        tf.close("cards", c);
        // After closing, a run fails with -1 and a second close reports the model as not loaded.
        assertEquals("ok cards;fail -1 Please load the model[cards].;fail cards -1;", c.log);
    }

    @Test
    public void gameControlModelRunsByTensorName() {
        Calls c = new Calls();
        // Loads the control model from a file path for multi-dimensional input.
        tf.loadMultiDimensionalModelFile("control", CONTROL, c);
        assertEquals("ok control;", c.log);

        // the model's outputs are linear in S, the sum of all inputs: S = 3.5 + 39 + 19 + 1
        c = new Calls();
        // Type 3 builds the inputs from the control JSON by tensor name.
        tf.run("control", 3, control(1), c);
        assertEquals("result;time;", c.log);
        float s = 62.5f;
        assertEquals(s, c.result[0], 0);
        assertEquals(2 * s, c.result[1], 0);
        assertEquals(s, c.result[2] + c.result[3], 0);
        assertEquals(s - 1, c.result[4], 0);
        assertEquals(0.5f - s, c.result[5], 0);
        tf.run("control", 3, control(0), c);
        // With is_win 0 the first output is 1 lower.
        assertEquals(s - 1, c.result[0], 0);

        // loaded without an output buffer: only type 3 runs it
        c = new Calls();
        // Type 1 fails even though the model is loaded.
        tf.run("control", 1, cards("[3]", 1), c);
        // An incomplete control JSON fails with code -2 and names the missing parts.
        tf.run("control", 3, "{\"generate_type\":1}", c);
        assertEquals("fail -1 Please load the model[control].;fail -2 target_distribution is null or "
                + "neg_completion_rate/pos_completion_rate/target_stock_num is null!;", c.log);
        tf.close("control", c);
    }

    @Test
    public void fileModelRunsPreparedInput() {
        Calls c = new Calls();
        tf.loadModelFile("cardsFile", CARDS, c);
        // a second load under the same name is served from the cache, whatever the path
        tf.loadModelFile("cardsFile", "missing.tflite", c);
        assertEquals("ok cardsFile;ok cardsFile;", c.log);

        float[][][][] input = new float[1][28][5][13];
        input[0][7][4][12] = 1;
        input[0][0][0][0] = 0.5f;
        tf.run("cardsFile", input, c);
        // Two cells set: 1 at row 4, column 12 and 0.5 at row 0, column 0, so 1.5 in all, values
        // 13 + 0.5 = 13.5, rows 5 + 0.5 = 5.5.
        assertArrayEquals(new float[]{1.5f, 13.5f, 5.5f}, c.result, 0);
        tf.close("cardsFile", c);
    }

    @Test
    public void failuresAreReported() {
        Calls c = new Calls();
        // A missing file fails with -1 for both load kinds, and a missing asset likewise; running
        // or closing a name that was never loaded also gives -1.
        tf.loadModelFile("nofile", "src/test/assets/none.tflite", c);
        tf.loadMultiDimensionalModelFile("nofile", "src/test/assets/none.tflite", c);
        tf.loadModelFile(RuntimeEnvironment.getApplication(), "none", c);
        tf.run("nofile", 3, control(1), c);
        tf.run("nofile", new float[1][3], c);
        tf.close("nofile", c);
        assertEquals("fail nofile -1;fail nofile -1;fail none -1;fail -1 Please load the model[nofile].;"
                + "fail -1 Please load the model[nofile].;fail nofile -1;", c.log);
        // No run succeeded, so no result was ever set.
        assertNull(c.result);
    }
}
