/*
 * Converts one JSON request into the four float inputs of a TensorFlow Lite model and orders them
 * to match the interpreter's input tensors. handleJsonData calls four builders, each returning a
 * 1xN array, and stores the results in a map keyed by tensor name. It then fills slot i with the
 * entry whose name equals input tensor i. Three parts are mandatory: target_distribution with both
 * rate arrays and target_stock_num, generate_type of 1 or 2, and offset_config_origin_dict with
 * all seven coefficients. The builders throw when these are missing, and every other field falls
 * back to a default.
 */
package com.wellevex.skipbo.extend.tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

public class NewArrayTools {

    /**
     * 根据输入json构造模型的四个输入（serving_default_x1:0 ~ serving_default_x4:0），
     * 并按模型输入张量的名称顺序排列。
     * 第一个输入：1x3，外部控制信号；
     * 第二个输入：1x40，难度曲线数据；
     * 第三个输入：1x40，关卡局面信息；
     * 第四个输入：1x7，offset配置信息。
     */
    public static Object[] handleJsonData(Interpreter interpreter, String input) {
        // Slot i must hold the data for input tensor i, which is the index order TensorFlow Lite
        // uses for multi-input runs.
        Object[] outputs = new Object[interpreter.getInputTensorCount()];
        try {

            JSONObject rootObj = new JSONObject(input);

            Map<String, Object> params = new HashMap<>();
            // The x2 builder runs before x3 and rejects a missing target_stock_num, so x3 always
            // finds that value when reached from here.
            float[][] x1Params = handleExternalControlSignal(rootObj);
            float[][] x2Params = handleDifficultyCurveData(rootObj);
            float[][] x3Params = handleLevelSituationInformation(rootObj);
            float[][] x4Params = handleOffsetInformation(rootObj);
            params.put("serving_default_x1:0", x1Params);
            params.put("serving_default_x2:0", x2Params);
            params.put("serving_default_x3:0", x3Params);
            params.put("serving_default_x4:0", x4Params);


            // Matching by tensor name makes the result independent of the input order in the
            // model, and a tensor with any other name gets null in its slot.
            for (int i = 0; i < interpreter.getInputTensorCount(); i++) {
                Tensor inputTensor = interpreter.getInputTensor(i);
                Object tensor = params.get(inputTensor.name());
                outputs[i] = tensor;
            }
        } catch (Exception e) {
            // Every failure, including the validation exceptions below, surfaces as an unchecked
            // RuntimeException carrying only the message, without the original exception attached
            // as cause.
            throw new RuntimeException(e.getMessage());
        }

        return outputs;
    }

    /**
     * 第一个输入：两维向量，第一个维度为batch（大小为1），第二个维度共3个数值，
     * 取自control_dict中的is_win、difficult_level、control_rate。
     */
    private static float[][] handleExternalControlSignal(JSONObject rootObj) {
        //角标0 is_win，缺省为1
        //角标1 difficult_level，缺省为0
        //角标2 control_rate，缺省为0.5
        float[][] x1Params = new float[1][3];

        // The stated defaults apply only when control_dict exists, because isNull is true for a
        // missing key or a JSON null. With no control_dict at all, the three values stay 0.
        // Example: {"is_win":0} gives [0, 0, 0.5], and no dict gives [0, 0, 0]. A non-numeric
        // value becomes NaN through optDouble.
        JSONObject controlDict = rootObj.optJSONObject("control_dict");
        if (controlDict != null) {
            x1Params[0][0] = !controlDict.isNull("is_win") ? (float) controlDict.optDouble("is_win") : 1.0f;
            x1Params[0][1] = !controlDict.isNull("difficult_level") ? (float) controlDict.optDouble("difficult_level") : 0.0f;
            x1Params[0][2] = !controlDict.isNull("control_rate") ? (float) controlDict.optDouble("control_rate") : 0.5f;
        }
        return x1Params;
    }

    /**
     * 第二个输入：两维向量，第一个维度为batch（大小为1），第二个维度共40个数值，
     * 取自target_distribution中的neg_completion_rate和pos_completion_rate。
     */
    private static float[][] handleDifficultyCurveData(JSONObject rootObj) throws Exception {
        //角标0~19 neg_completion_rate
        //角标20~39 pos_completion_rate
        //数据不足时以1补齐
        float[][] x2Params = new float[1][40];

        JSONObject targetDistribution = rootObj.optJSONObject("target_distribution");
        // Both arrays and target_stock_num must be present. target_stock_num is checked here even
        // though only the level builder encodes it, at index 38.
        if (targetDistribution == null ||
                targetDistribution.optJSONArray("neg_completion_rate") == null ||
                targetDistribution.optJSONArray("pos_completion_rate") == null ||
                targetDistribution.isNull("target_stock_num")) {
            throw new Exception("target_distribution is null or neg_completion_rate/pos_completion_rate/target_stock_num is null!");
        }

        JSONArray negCompletionRate = targetDistribution.optJSONArray("neg_completion_rate");
        JSONArray posCompletionRate = targetDistribution.optJSONArray("pos_completion_rate");
        // Only the first 20 values of each list are used, and shorter lists are padded with 1.0.
        // Example: a neg list of 3 values fills indices 0 to 2 and sets 3 to 19 to 1.0.
        for (int i = 0; i < 40; i++) {
            if (i < 20) { // [0,19]
                x2Params[0][i] = i < negCompletionRate.length() ? (float) negCompletionRate.optDouble(i) : 1.0f;
            } else {
                x2Params[0][i] = (i - 20) < posCompletionRate.length() ? (float) posCompletionRate.optDouble(i - 20) : 1.0f;
            }
        }
        return x2Params;
    }

    /**
     * 第三个输入：两维向量，第一个维度为batch（大小为1），
     * 第二个维度为40维的关卡局面信息。
     */
    private static float[][] handleLevelSituationInformation(JSONObject rootObj) throws Exception {
        //角标0：role_id
        //角标1：pve_id
        //角标2：history_recharge
        //角标3：hand_init_num
        //角标4：stock_init_num
        //角标5：hand_left_num
        //角标6：stock_left_num
        //角标7：current_coin_num
        //角标8：current_stock_sum
        //角标9：current_buy
        //角标10：consecutive_stock_cnt
        //角标11：current_wild_num
        //角标12：left_turns
        //角标13：current_turn
        //角标14：current_turn_request_cnt
        //角标15：diff
        //角标16：current_round_stock
        //角标17：bTops[0]
        //角标18：bTops[1]
        //角标19：hands[0]
        //角标20：hands[1]
        //角标21：stocks[0]
        //角标22：stocks[1]
        //角标23：stocks[2]
        //角标24：stocks[3]
        //角标25：stocks[4]
        //角标26：discards[0][0]
        //角标27：discards[0][1]
        //角标28：discards[0][2]
        //角标29：discards[1][0]
        //角标30：discards[1][1]
        //角标31：discards[1][2]
        //角标32：last_offset，缺省为1.0
        //角标33：last_prob_dict last_p_imm，缺省为-1
        //角标34：last_prob_dict last_p_later，缺省为-1
        //角标35：last_prob_dict last_p_skb，缺省为-1
        //角标36：last_prob_dict last_p_other，缺省为-1
        //角标37：last_target_type
        //角标38：target_distribution target_stock_num
        //角标39：generate_type
        float[][] x3Params = new float[1][40];

        // isNull also catches a missing key, and optInt turns a non-numeric value into 0, which
        // the range check then rejects.
        if (rootObj.isNull("generate_type")) {
            throw new Exception("generate_type is null or generate_type is not equals to 1 or 2!");
        }
        int generate_type = rootObj.optInt("generate_type");
        if (generate_type != 1 && generate_type != 2) {
            throw new Exception("generate_type is null or generate_type is not equals to 1 or 2!");
        }

        // optDouble yields NaN for absent or non-numeric keys, so missing scalar fields reach the
        // model as NaN rather than 0.
        x3Params[0][0] = (float) rootObj.optDouble("role_id");
        x3Params[0][1] = (float) rootObj.optDouble("pve_id");
        x3Params[0][2] = (float) rootObj.optDouble("history_recharge");
        JSONObject initInfo = rootObj.optJSONObject("init_info");
        // Without init_info, indices 3 and 4 stay 0, but if init_info exists and lacks a key that
        // index becomes NaN. current_info below behaves the same way for indices 5 and 6.
        if (initInfo != null) {
            x3Params[0][3] = (float) initInfo.optDouble("hand_init_num");
            x3Params[0][4] = (float) initInfo.optDouble("stock_init_num");
        }
        JSONObject currentInfo = rootObj.optJSONObject("current_info");
        if (currentInfo != null) {
            x3Params[0][5] = (float) currentInfo.optDouble("hand_left_num");
            x3Params[0][6] = (float) currentInfo.optDouble("stock_left_num");
        }
        x3Params[0][7] = (float) rootObj.optDouble("current_coin_num");
        x3Params[0][8] = (float) rootObj.optDouble("current_stock_sum");
        x3Params[0][9] = (float) rootObj.optDouble("current_buy");
        x3Params[0][10] = (float) rootObj.optDouble("consecutive_stock_cnt");
        x3Params[0][11] = (float) rootObj.optDouble("current_wild_num");
        x3Params[0][12] = (float) rootObj.optDouble("left_turns");
        x3Params[0][13] = (float) rootObj.optDouble("current_turn");
        x3Params[0][14] = (float) rootObj.optDouble("current_turn_request_cnt");
        x3Params[0][15] = (float) rootObj.optDouble("diff");
        x3Params[0][16] = (float) rootObj.optDouble("current_round_stock");
        JSONArray bTops = rootObj.optJSONArray("bTops");
        // An absent bTops or hands list leaves its slots at 0, while a present but short list pads
        // with -1.
        if (bTops != null) {
            x3Params[0][17] = bTops.length() >= 1 ? (float) bTops.optDouble(0) : -1;
            x3Params[0][18] = bTops.length() >= 2 ? (float) bTops.optDouble(1) : -1;
        }

        JSONArray hands = rootObj.optJSONArray("hands");
        if (hands != null) {
            x3Params[0][19] = hands.length() >= 1 ? (float) hands.optDouble(0) : -1;
            x3Params[0][20] = hands.length() >= 2 ? (float) hands.optDouble(1) : -1;
        }

        JSONArray stocks = rootObj.optJSONArray("stocks");
        // Unlike bTops and hands, an absent stocks list still writes -1 to all five slots.
        if (stocks != null) {
            x3Params[0][21] = stocks.length() >= 1 ? (float) stocks.optDouble(0) : -1;
            x3Params[0][22] = stocks.length() >= 2 ? (float) stocks.optDouble(1) : -1;
            x3Params[0][23] = stocks.length() >= 3 ? (float) stocks.optDouble(2) : -1;
            x3Params[0][24] = stocks.length() >= 4 ? (float) stocks.optDouble(3) : -1;
            x3Params[0][25] = stocks.length() >= 5 ? (float) stocks.optDouble(4) : -1;
        } else {
            x3Params[0][21] = -1;
            x3Params[0][22] = -1;
            x3Params[0][23] = -1;
            x3Params[0][24] = -1;
            x3Params[0][25] = -1;
        }

        JSONArray discards = rootObj.optJSONArray("discards");
        // Only the first two discard lists and their first three values are encoded. An absent
        // outer array or inner list leaves those slots at 0, and a short list pads with -1.
        if (discards != null) {
            JSONArray discard0 = discards.optJSONArray(0);
            if (discard0 != null) {
                x3Params[0][26] = discard0.length() >= 1 ? (float) discard0.optDouble(0) : -1;
                x3Params[0][27] = discard0.length() >= 2 ? (float) discard0.optDouble(1) : -1;
                x3Params[0][28] = discard0.length() >= 3 ? (float) discard0.optDouble(2) : -1;
            }

            JSONArray discard1 = discards.optJSONArray(1);
            if (discard1 != null) {
                x3Params[0][29] = discard1.length() >= 1 ? (float) discard1.optDouble(0) : -1;
                x3Params[0][30] = discard1.length() >= 2 ? (float) discard1.optDouble(1) : -1;
                x3Params[0][31] = discard1.length() >= 3 ? (float) discard1.optDouble(2) : -1;
            }
        }

        // last_offset falls back to 1.0 when it is missing or null.
        x3Params[0][32] = !rootObj.isNull("last_offset") ? (float) rootObj.optDouble("last_offset") : 1.0f;
        JSONObject lastProbDict = rootObj.optJSONObject("last_prob_dict");
        // The -1 fallbacks apply only when last_prob_dict exists, so without it indices 33 to 36
        // stay 0.
        if (lastProbDict != null) {
            x3Params[0][33] = !lastProbDict.isNull("last_p_imm") ? (float) lastProbDict.optDouble("last_p_imm") : -1;
            x3Params[0][34] = !lastProbDict.isNull("last_p_later") ? (float) lastProbDict.optDouble("last_p_later") : -1;
            x3Params[0][35] = !lastProbDict.isNull("last_p_skb") ? (float) lastProbDict.optDouble("last_p_skb") : -1;
            x3Params[0][36] = !lastProbDict.isNull("last_p_other") ? (float) lastProbDict.optDouble("last_p_other") : -1;
        }
        // last_target_type falls back to 0 when it is missing or null.
        x3Params[0][37] = !rootObj.isNull("last_target_type") ? (float) rootObj.optDouble("last_target_type") : 0;
        JSONObject targetDistribution = rootObj.optJSONObject("target_distribution");
        if (targetDistribution != null) {
            x3Params[0][38] = !targetDistribution.isNull("target_stock_num") ? (float) targetDistribution.optDouble("target_stock_num") : 0;
        }
        // generate_type is already limited to 1 or 2 above, so index 39 is always 1.0 or 2.0.
        x3Params[0][39] = (float) generate_type;

        return x3Params;
    }

    /**
     * 第四个输入：两维向量，第一个维度为batch（大小为1），第二个维度共7个数值，
     * 取自offset_config_origin_dict中的offset_coef，offset_bias，stock_imm_coef，stock_later_coef，hand_imm_coef，hand_later_coef，stock_skb_prob。
     */
    private static float[][] handleOffsetInformation(JSONObject rootObj) throws Exception {
        //角标0：offset_coef
        //角标1：offset_bias
        //角标2：stock_imm_coef
        //角标3：stock_later_coef
        //角标4：hand_imm_coef
        //角标5：hand_later_coef
        //角标6：stock_skb_prob
        float[][] x4Params = new float[1][7];

        JSONObject offsetConfigOriginDict = rootObj.optJSONObject("offset_config_origin_dict");
        // All seven coefficients are required. isNull only tests presence, so a non-numeric value
        // passes this check and becomes NaN below.
        if (offsetConfigOriginDict == null ||
                offsetConfigOriginDict.isNull("offset_coef") ||
                offsetConfigOriginDict.isNull("offset_bias") ||
                offsetConfigOriginDict.isNull("stock_imm_coef") ||
                offsetConfigOriginDict.isNull("stock_later_coef") ||
                offsetConfigOriginDict.isNull("hand_imm_coef") ||
                offsetConfigOriginDict.isNull("hand_later_coef") ||
                offsetConfigOriginDict.isNull("stock_skb_prob")) {
            throw new Exception("offset_config_origin_dict is null or subjects is null!");
        }

        x4Params[0][0] = (float) offsetConfigOriginDict.optDouble("offset_coef");
        x4Params[0][1] = (float) offsetConfigOriginDict.optDouble("offset_bias");
        x4Params[0][2] = (float) offsetConfigOriginDict.optDouble("stock_imm_coef");
        x4Params[0][3] = (float) offsetConfigOriginDict.optDouble("stock_later_coef");
        x4Params[0][4] = (float) offsetConfigOriginDict.optDouble("hand_imm_coef");
        x4Params[0][5] = (float) offsetConfigOriginDict.optDouble("hand_later_coef");
        x4Params[0][6] = (float) offsetConfigOriginDict.optDouble("stock_skb_prob");
        return x4Params;
    }

}
