/*
 * Checks NewArrayTools.handleJsonData, which builds an Object[] of model inputs from a control
 * JSON, one slot for each input tensor of the given Interpreter and in the interpreter's order.
 * Each test loads control.tflite; slots are matched by tensor name, values missing from the JSON
 * get fixed defaults, and a missing or invalid required part makes the call throw a
 * RuntimeException naming it.
 */
package com.wellevex.skipbo.extend.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.Interpreter;

@RunWith(RobolectricTestRunner.class)
public class NewArrayToolsTest {

    /**
     * Seven offset values 1 to 7, which come back in this order as one input;
     * TensorflowManagerTest reuses the string.
     */
    static final String OFFSETS = "\"offset_config_origin_dict\":{\"offset_coef\":1,\"offset_bias\":2,\"stock_imm_coef\":3,"
            + "\"stock_later_coef\":4,\"hand_imm_coef\":5,\"hand_later_coef\":6,\"stock_skb_prob\":7}";

    private Interpreter model;

    @Before
    public void loadModel() throws Exception {
        // control.tflite lists its inputs as x3, x1, x4, x2
        model = new Interpreter(ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/test/assets/control.tflite"))),
                new Interpreter.Options());
    }

    @Test
    public void inputsFollowTheModelsTensorNamesWithDefaults() {
        Object[] in = NewArrayTools.handleJsonData(model, "{\"control_dict\":{\"is_win\":0},"
                + "\"target_distribution\":{\"neg_completion_rate\":[0.25,0.5],\"pos_completion_rate\":[],\"target_stock_num\":7},"
                + "\"generate_type\":2,\"bTops\":[2],\"stocks\":[4],\"discards\":[[9]],\"last_prob_dict\":{\"last_p_skb\":0.75},"
                + OFFSETS + "}");
        assertEquals(4, in.length);
        // in[1] follows the tensor order of the note above, not the x1 to x4 numbering.
        assertArrayEquals(new float[]{0, 0, 0.5f}, ((float[][]) in[1])[0], 0);
        float[] x2 = ((float[][]) in[3])[0];
        // x2 starts with the negative completion rates; pos_completion_rate is empty, so all 38
        // remaining slots up to 40 take the default 1.
        assertEquals(0.25f, x2[0], 0);
        assertEquals(0.5f, x2[1], 0);
        for (int i = 2; i < 40; i++) assertEquals("x2[" + i + "]", 1f, x2[i], 0);
        // The seven offsets fill the input in the order they are written.
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 7}, ((float[][]) in[2])[0], 0);

        float[] x3 = ((float[][]) in[0])[0];
        assertTrue(Float.isNaN(x3[0]));
        assertEquals(0f, x3[3], 0);
        // Slots 17 to 31 hold bTops 2 at 17, stocks 4 at 21 and the discard 9 at 26; the other
        // slots are -1 or 0.
        assertArrayEquals(new float[]{2, -1, 0, 0, 4, -1, -1, -1, -1, 9, -1, -1, 0, 0, 0},
                java.util.Arrays.copyOfRange(x3, 17, 32), 0);
        // last_p_skb 0.75 lands at 35, target_stock_num 7 at 38 and generate_type 2 at 39.
        assertArrayEquals(new float[]{1, -1, -1, 0.75f, -1, 0, 7, 2}, java.util.Arrays.copyOfRange(x3, 32, 40), 0);
    }

    @Test
    public void anUnknownTensorNameGetsNoInput() throws Exception {
        // Its first input, serving_default_x1:0, takes 3 values; handleJsonData knows no input
        // named "other".
        Interpreter other = new Interpreter(ByteBuffer.wrap(("in serving_default_x1:0 1 3\nin other 1 2\n"
                + "out StatefulPartitionedCall:0 1 1\nw 0 1\n").getBytes()), new Interpreter.Options());
        Object[] in = NewArrayTools.handleJsonData(other, "{\"target_distribution\":{\"neg_completion_rate\":[],"
                + "\"pos_completion_rate\":[],\"target_stock_num\":1},\"generate_type\":1," + OFFSETS + "}");
        assertArrayEquals(new float[]{0, 0, 0}, ((float[][]) in[0])[0], 0);
        // An input name handleJsonData does not know gets a null slot instead of an error.
        assertNull(in[1]);
    }

    @Test
    public void requiredPartsAreChecked() {
        String dist = "\"target_distribution\":{\"neg_completion_rate\":[],\"pos_completion_rate\":[],\"target_stock_num\":1}";
        expectFailure("{\"generate_type\":1," + OFFSETS + "}", "target_distribution");
        expectFailure("{\"target_distribution\":{\"neg_completion_rate\":[],\"pos_completion_rate\":[]},"
                + "\"generate_type\":1," + OFFSETS + "}", "target_stock_num");
        expectFailure("{" + dist + "," + OFFSETS + "}", "generate_type");
        // generate_type 3 is rejected like a missing one; types 1 and 2 are accepted.
        expectFailure("{" + dist + ",\"generate_type\":3," + OFFSETS + "}", "generate_type");
        // An offsets dict with only one of its seven keys is refused.
        expectFailure("{" + dist + ",\"generate_type\":1,\"offset_config_origin_dict\":{\"offset_coef\":1}}",
                "offset_config_origin_dict");
        // A top-level array is not accepted; the message names JSONArray.
        expectFailure("[]", "JSONArray");
    }

    private void expectFailure(String json, String message) {
        try {
            NewArrayTools.handleJsonData(model, json);
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail("accepted " + json);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
