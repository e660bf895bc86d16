/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (the real one runs on native code
 * built for Android devices only; DataType, Tensor, FileUtil and TensorBuffer are the real served
 * packages). It reads a small text model of its own, not a .tflite flatbuffer:
 *
 *   # comment
 *   in  <tensor name> <dim> <dim> ...     one line per input tensor, in index order
 *   out <tensor name> <dim> <dim> ...     one line per output tensor, in index order
 *   w   <bias> <weight> <weight> ...      after an "out" line, one line per element of that output
 *
 * Every tensor is FLOAT32. Each output element is bias + sum(weight[i % n] * x[i]) over all inputs
 * flattened in index order, so a row shorter than the inputs repeats its weights. Only the members
 * the project calls are here.
 */
package org.tensorflow.lite;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Interpreter {

    public static class Options {
        /**
         * The flag is ignored and nothing is set, unlike TensorFlow Lite, where it turns the
         * XNNPACK delegate on or off.
         */
        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }
    }

    private final List<ModelTensor> inputs = new ArrayList<>();
    private final List<ModelTensor> outputs = new ArrayList<>();
    private boolean closed;

    /**
     * The options are never read, unlike TensorFlow Lite, which applies them (thread count,
     * delegates) when it builds the interpreter.
     */
    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer copy = model.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        ModelTensor last = null;
        int rows = 0;
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            switch (f[0]) {
                case "in":
                case "out":
                    int[] shape = new int[f.length - 2];
                    for (int i = 0; i < shape.length; i++) shape[i] = Integer.parseInt(f[i + 2]);
                    List<ModelTensor> list = f[0].equals("in") ? inputs : outputs;
                    last = new ModelTensor(list.size(), f[1], shape);
                    list.add(last);
                    rows = 0;
                    break;
                case "w":
                    if (last == null || !outputs.contains(last) || rows >= last.data.length || f.length < 3) {
                        throw new IllegalArgumentException("Not a valid model: " + line);
                    }
                    float[] row = new float[f.length - 1];
                    for (int i = 0; i < row.length; i++) row[i] = Float.parseFloat(f[i + 1]);
                    last.weights[rows++] = row;
                    break;
                default:
                    throw new IllegalArgumentException("Not a valid model: " + line);
            }
        }
        for (ModelTensor out : outputs) {
            if (Arrays.asList(out.weights).contains(null)) {
                throw new IllegalArgumentException("Not a valid model: output " + out.name + " lacks weights");
            }
        }
        if (inputs.isEmpty() || outputs.isEmpty()) throw new IllegalArgumentException("Not a valid model");
    }

    /**
     * This and getOutputTensorCount still answer after close(), unlike TensorFlow Lite, which
     * throws IllegalStateException once the interpreter is closed.
     */
    public int getInputTensorCount() {
        return inputs.size();
    }

    public int getOutputTensorCount() {
        return outputs.size();
    }

    public Tensor getInputTensor(int index) {
        return tensor(inputs, index);
    }

    public Tensor getOutputTensor(int index) {
        return tensor(outputs, index);
    }

    public void run(Object input, Object output) {
        Map<Integer, Object> map = new HashMap<>();
        map.put(0, output);
        runForMultipleInputsOutputs(new Object[]{input}, map);
    }

    public void runForMultipleInputsOutputs(Object[] inputValues, Map<Integer, Object> outputValues) {
        if (closed) throw new IllegalStateException("The Interpreter has already been closed.");
        if (inputValues == null || inputValues.length != inputs.size()) {
            throw new IllegalArgumentException("Expected " + inputs.size() + " inputs");
        }
        if (outputValues == null || outputValues.isEmpty()) {
            throw new IllegalArgumentException("Outputs should not be null or empty.");
        }
        List<Float> x = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++) {
            ModelTensor t = inputs.get(i);
            if (inputValues[i] instanceof ByteBuffer) {
                FloatBuffer b = ((ByteBuffer) inputValues[i]).duplicate().asFloatBuffer();
                if (b.remaining() != t.data.length) throw t.mismatch(new int[]{b.remaining()});
                b.get(t.data);
            } else {
                // An array whose shape differs from the input tensor's is refused here, unlike
                // TensorFlow Lite, which resizes the input tensor to the array's shape before
                // running.
                if (!Arrays.equals(shapeOf(inputValues[i]), t.shape)) throw t.mismatch(shapeOf(inputValues[i]));
                copy(inputValues[i], t.data, 0, true);
            }
            for (float v : t.data) x.add(v);
        }
        for (ModelTensor out : outputs) {
            for (int e = 0; e < out.data.length; e++) {
                float[] w = out.weights[e];
                float sum = w[0];
                for (int i = 0; i < x.size(); i++) sum += w[1 + i % (w.length - 1)] * x.get(i);
                out.data[e] = sum;
            }
        }
        for (Map.Entry<Integer, Object> entry : outputValues.entrySet()) {
            ModelTensor t = (ModelTensor) getOutputTensor(entry.getKey());
            Object dest = entry.getValue();
            if (dest instanceof ByteBuffer) {
                ByteBuffer b = (ByteBuffer) dest;
                if (b.remaining() < t.numBytes()) throw t.mismatch(new int[]{b.remaining() / 4});
                for (float v : t.data) b.putFloat(v);
            } else {
                if (dest == null || !Arrays.equals(shapeOf(dest), t.shape)) throw t.mismatch(shapeOf(dest));
                copy(dest, t.data, 0, false);
            }
        }
    }

    public void close() {
        closed = true;
    }

    private Tensor tensor(List<ModelTensor> list, int index) {
        if (closed) throw new IllegalStateException("The Interpreter has already been closed.");
        if (index < 0 || index >= list.size()) throw new IllegalArgumentException("Invalid tensor index " + index);
        return list.get(index);
    }

    /** The dimensions of a nested float array, or null for anything else. */
    private static int[] shapeOf(Object value) {
        if (value instanceof float[]) return new int[]{((float[]) value).length};
        if (value == null || !value.getClass().isArray() || Array.getLength(value) == 0) return null;
        int[] inner = shapeOf(Array.get(value, 0));
        if (inner == null) return null;
        int[] shape = new int[inner.length + 1];
        shape[0] = Array.getLength(value);
        System.arraycopy(inner, 0, shape, 1, inner.length);
        return shape;
    }

    /** Copies between a nested float array and a flat one; returns the flat position reached. */
    private static int copy(Object nested, float[] flat, int pos, boolean toFlat) {
        if (nested instanceof float[]) {
            float[] a = (float[]) nested;
            if (toFlat) System.arraycopy(a, 0, flat, pos, a.length);
            else System.arraycopy(flat, pos, a, 0, a.length);
            return pos + a.length;
        }
        for (int i = 0; i < Array.getLength(nested); i++) pos = copy(Array.get(nested, i), flat, pos, toFlat);
        return pos;
    }

    private static final class ModelTensor implements Tensor {
        private final int index;
        private final String name;
        private final int[] shape;
        private final float[] data;
        private final float[][] weights;

        ModelTensor(int index, String name, int[] shape) {
            this.index = index;
            this.name = name;
            this.shape = shape;
            int n = 1;
            for (int d : shape) n *= d;
            this.data = new float[n];
            this.weights = new float[n][];
        }

        IllegalArgumentException mismatch(int[] given) {
            return new IllegalArgumentException("Cannot copy between the TensorFlowLite tensor " + name + " with shape "
                    + Arrays.toString(shape) + " and a Java object with shape " + Arrays.toString(given) + ".");
        }

        @Override public DataType dataType() { return DataType.FLOAT32; }
        @Override public int numDimensions() { return shape.length; }
        @Override public int numBytes() { return data.length * 4; }
        @Override public int numElements() { return data.length; }
        @Override public int[] shape() { return shape.clone(); }
        @Override public int[] shapeSignature() { return shape.clone(); }
        @Override public int index() { return index; }
        @Override public String name() { return name; }
        @Override public QuantizationParams quantizationParams() { return new QuantizationParams(0f, 0); }

        @Override
        public ByteBuffer asReadOnlyBuffer() {
            ByteBuffer b = ByteBuffer.allocate(numBytes()).order(java.nio.ByteOrder.nativeOrder());
            b.asFloatBuffer().put(data);
            return b.asReadOnlyBuffer();
        }
    }
}
