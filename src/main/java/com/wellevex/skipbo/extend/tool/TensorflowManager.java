/*
 * Keeps TensorFlow Lite interpreters loaded per model name in one shared instance and runs them on
 * request. The load methods map a model file, from assets or from a file path, build an
 * interpreter with XNNPACK enabled, and store it in two maps keyed by the model name; most loaders
 * also store a reusable output buffer shaped like output tensor 0. The run methods look a model up
 * by that name, feed it input, and report output and elapsed time through OnRunCallback on the
 * caller's thread. close releases the interpreter and drops both entries. A model must be loaded
 * before it is run, and both maps are plain HashMaps with no locking.
 */
package com.wellevex.skipbo.extend.tool;

import android.content.Context;

import com.wellevex.skipbo.extend.tool.callback.OnModelCallback;
import com.wellevex.skipbo.extend.tool.callback.OnRunCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class TensorflowManager {

    private static final String TAG = "TensorflowManager";
    /**
     * Interpreters keyed by model name; a hit here makes every loader report success without
     * reading the file again, even if a different file is passed.
     */
    private final HashMap<String,Interpreter> tfLiteMap =new HashMap<>();
    /**
     * One output buffer per model, sized from output tensor 0 at load time and reused by every run
     * of that model, so each run overwrites the previous result.
     */
    private final HashMap<String,TensorBuffer> tfOutputBufferMap =new HashMap<>();

    public static final int MODEL_ACTION_STACK = 0x0001;//堆栈
    public static final int MODEL_ACTION_DISCARD = 0x0002;//抛弃

    private TensorflowManager(){}

    private static TensorflowManager sInstance;
    /**
     * Creates the single instance lazily on the first call; every later call returns that same
     * object, so all callers share both maps.
     */
    public static TensorflowManager getInstance(){
        if(sInstance == null){
            synchronized (TensorflowManager.class){
                if(sInstance == null){
                    sInstance = new TensorflowManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Loads "<modelName>.tflite" from the app's assets. For example, modelName "policy" maps the
     * asset "policy.tflite" and stores it under the key "policy".
     */
    public void loadModelFile(Context context, final String modelName, final OnModelCallback callback){
        Interpreter interpreter = tfLiteMap.get(modelName);
        if(interpreter != null){
            callback.onSuccess(modelName);
        }else{
            try {
                MappedByteBuffer tfliteModel = FileUtil.loadMappedFile(context, modelName + ".tflite");
                Interpreter.Options options = new Interpreter.Options();
                // Lets the interpreter use the XNNPACK CPU delegate for supported operations.
                options.setUseXNNPACK(true);
                //构建TfLite解析器并加载模型文件
                Interpreter tfLite = new Interpreter(tfliteModel,options);
                //构建模型的输出结构
                TensorBuffer outputProbability = TensorBuffer.createFixedSize(tfLite.getOutputTensor(0).shape(), tfLite.getOutputTensor(0).dataType());

                // Both maps are filled together, because the non-game run paths need the
                // interpreter and the buffer and report "not loaded" if either is missing.
                tfLiteMap.put(modelName,tfLite);
                tfOutputBufferMap.put(modelName,outputProbability);
                callback.onSuccess(modelName);
            } catch (IOException e) {
                e.printStackTrace();
                // Read failures are reported with code -1 and the exception message; nothing is
                // stored, so a later call tries the load again.
                callback.onFailed(modelName,-1,e.getMessage());
            }
        }
    }

    /**
     * Loads from an arbitrary filesystem path; modelName serves only as the cache key and is not
     * used to build the file name.
     */
    public void loadModelFile(final String modelName,String path,final OnModelCallback callback){
        Interpreter interpreter = tfLiteMap.get(modelName);
        if(interpreter != null){
            callback.onSuccess(modelName);
        }else{
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                FileChannel fileChannel = fis.getChannel();
                // Maps the whole file read-only. The mapping stays valid after the stream is
                // closed on the next line, so the interpreter can keep reading it.
                MappedByteBuffer tfliteModel = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                fis.close();

                Interpreter.Options options = new Interpreter.Options();
                options.setUseXNNPACK(true);

                //构建TfLite解析器并加载模型文件
                Interpreter tfLite = new Interpreter(tfliteModel, options);
                //构建模型的输出结构
                TensorBuffer outputProbability = TensorBuffer.createFixedSize(tfLite.getOutputTensor(0).shape(), tfLite.getOutputTensor(0).dataType());

                tfLiteMap.put(modelName,tfLite);
                tfOutputBufferMap.put(modelName,outputProbability);
                callback.onSuccess(modelName);
            } catch (IOException e) {
                // Closes the stream when opening or mapping failed part way; a second close after
                // the one above does no harm.
                if(fis != null){
                    try {
                        fis.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                e.printStackTrace();
                callback.onFailed(modelName,-1,e.getMessage());
            }
        }
    }

    /**
     * Same as the path loader but stores no output buffer, so a model loaded this way can only be
     * run through type 3. The other run paths find no buffer and fail with -1.
     */
    public void loadMultiDimensionalModelFile(final String modelName,String path,final OnModelCallback callback){
        Interpreter interpreter = tfLiteMap.get(modelName);
        if(interpreter != null){
            callback.onSuccess(modelName);
        }else{
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                FileChannel fileChannel = fis.getChannel();
                MappedByteBuffer tfliteModel = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                fis.close();

                Interpreter.Options options = new Interpreter.Options();
                options.setUseXNNPACK(true);

                Interpreter tfLite;
                //构建TfLite解析器并加载模型文件
                tfLite = new Interpreter(tfliteModel, options);

                tfLiteMap.put(modelName,tfLite);
                callback.onSuccess(modelName);

            } catch (IOException e) {
                if(fis != null){
                    try {
                        fis.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                e.printStackTrace();
                callback.onFailed(modelName,-1,e.getMessage());
            }
        }
    }

    /**
    * @param modelName 模型名称
    * @param type 数据处理方式；为 3 时按游戏控制模型运行
    * @param jsonData json格式数据
    * @param runCallback 运行结果回调
    */
    public void run(final String modelName, int type, String jsonData, final OnRunCallback runCallback){
        // Type 3 takes the game-control path, which needs only the interpreter and builds its own
        // output arrays.
        if(type == 3){
            runInGameControlModel(modelName,jsonData,runCallback);
            return;
        }
        final Interpreter tfLite = tfLiteMap.get(modelName);
        final TensorBuffer outputProbabilityBuffer = tfOutputBufferMap.get(modelName);
        if(tfLite != null && outputProbabilityBuffer != null){
            // The JSON is turned into a 4-D float input according to type; conversion errors
            // arrive through onFailed instead of being thrown.
            ArrayTools.handleJsonData(jsonData, type, new ArrayTools.OnHandleCallback() {
                @Override
                public void onSuccess(float[][][][] data) {
                    long startTime = System.currentTimeMillis();
                    // Rewinding resets the shared buffer's position to 0 so each run writes its
                    // output from the start. The call blocks until inference finishes.
                    tfLite.run(data,((Buffer) outputProbabilityBuffer.getBuffer()).rewind()); //阻塞线程
                    long endTime = System.currentTimeMillis() - startTime;
                    LogUtils.d("use time = " + endTime);

                    float[] floatArray = outputProbabilityBuffer.getFloatArray();
                    runCallback.onSuccess(floatArray);
                    // onSuccess is always delivered before onUseTime, and the time covers only the
                    // interpreter call.
                    runCallback.onUseTime(endTime);
                }

                @Override
                public void onFailed(String err) {
                    // Error code -2 marks a failed input conversion, while -1 means the model is
                    // not loaded.
                    runCallback.onFailed(-2,err);
                }
            });
        }else{
            runCallback.onFailed(-1,"Please load the model["+modelName+"].");
        }
    }

    /**
     * The caller passes input already shaped for the model's input tensor. No conversion happens
     * here, and exceptions thrown by the interpreter are not caught.
     */
    public void run(String modelName,Object data, final OnRunCallback runCallback){
        final Interpreter tfLite = tfLiteMap.get(modelName);
        final TensorBuffer outputProbabilityBuffer = tfOutputBufferMap.get(modelName);
        if(tfLite != null && outputProbabilityBuffer != null){
            long startTime = System.currentTimeMillis();
            tfLite.run(data,((Buffer) outputProbabilityBuffer.getBuffer()).rewind()); //阻塞线程
            long endTime = System.currentTimeMillis() - startTime;
            LogUtils.d("use time = " + endTime);

            float[] floatArray = outputProbabilityBuffer.getFloatArray();
            runCallback.onSuccess(floatArray);
            runCallback.onUseTime(endTime);
        }else{
            runCallback.onFailed(-1,"Please load the model["+modelName+"].");
        }
    }

    /**
     * Releases the interpreter's native resources and removes both cache entries so the name can
     * be loaded again. An unknown name fails with -1.
     */
    public void close(String modelName,OnModelCallback callback){

        Interpreter tfLite = tfLiteMap.get(modelName);
        if(tfLite == null){
            callback.onFailed(modelName,-1,"The model["+modelName+"], no loaded.");
        }else{
            tfLite.close();
            tfLiteMap.remove(modelName);
            tfOutputBufferMap.remove(modelName);
            callback.onSuccess(modelName);
        }
    }

    private void runInGameControlModel(String modelName, String jsonData, final OnRunCallback runCallback){

        // Timing starts before the lookup and input conversion, so the reported time includes
        // building the inputs, unlike the other run paths.
        long startTime = System.currentTimeMillis();
        Interpreter tfLite = tfLiteMap.get(modelName);
        if(tfLite == null){
            runCallback.onFailed(-1,"Please load the model["+modelName+"].");
        }else{
            try{
                //获取输入
                Object[] inputsData = NewArrayTools.handleJsonData(tfLite, jsonData);
                int outputTensorCount = tfLite.getOutputTensorCount();
                //创建输出
                float[][] firstOutputData = new float[1][1];
                float[][] secondOutputData = new float[1][4];
                float[][] thirdOutputData = new float[1][1];

                Map<Integer, Object> outputMap = new HashMap<>();
                // Output arrays are assigned by tensor name, not by index, so the result order
                // holds however the model orders its outputs. Tensors with any other name get no
                // entry in outputMap.
                for(int i = 0; i < outputTensorCount; i++){
                    String name = tfLite.getOutputTensor(i).name();

                    int which = -1;
                    switch (name){
                        case "StatefulPartitionedCall:0":
                            which = 0;
                            break;
                        case "StatefulPartitionedCall:1":
                            which = 1;
                            break;
                        case "StatefulPartitionedCall:2":
                            which = 2;
                            break;
                    }

                    switch (which){
                        case 0:
                            outputMap.put(i,firstOutputData);
                            break;
                        case 1:
                            outputMap.put(i,secondOutputData);
                            break;
                        case 2:
                            outputMap.put(i,thirdOutputData);
                            break;
                    }
                }
                // Runs every input at once and fills the three arrays in place through outputMap.
                tfLite.runForMultipleInputsOutputs(inputsData,outputMap);

                float result1 = firstOutputData[0][0];
                float result2 = secondOutputData[0][0];
                float result3 = secondOutputData[0][1];
                float result4 = secondOutputData[0][2];
                float result5 = secondOutputData[0][3];
                float result6 = thirdOutputData[0][0];

                // Flattens the outputs into six slots: [0] is the first output, [1..4] are the
                // four values of the second, and [5] is the third. For example, a second output of
                // {0.1,0.2,0.3,0.4} fills results[1] through results[4].
                float[] results = new float[6];
                results[0] = result1;
                results[1] = result2;
                results[2] = result3;
                results[3] = result4;
                results[4] = result5;
                results[5] = result6;

                long endTime = System.currentTimeMillis() - startTime;

                runCallback.onSuccess(results);
                runCallback.onUseTime(endTime);

            }catch (Exception e){
                // Any failure, from input conversion or from running the model, is reported as -2
                // with the exception message.
                runCallback.onFailed(-2,e.getMessage());
            }
        }
    }

}
