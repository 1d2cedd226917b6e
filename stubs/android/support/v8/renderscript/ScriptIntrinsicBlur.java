// Stand-in for the support library's ScriptIntrinsicBlur (com.android.support:renderscript-v8, not
// served): a Gaussian blur of the input's pixels (sigma = 0.4 * radius + 0.6), done in plain Java, one
// pass across and one down, edges clamped.
package android.support.v8.renderscript;

/**
 * Blurs the input with a Gaussian kernel in plain Java, one pass along rows and then one along
 * columns, clamping at the edges. Unlike the support library, setRadius accepts any value without
 * the 0-to-25 range check, and create ignores the element.
 */
public class ScriptIntrinsicBlur {
    private float radius = 5;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int reach = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] weights = new double[2 * reach + 1];
        double sum = 0;
        for (int i = -reach; i <= reach; i++) {
            weights[i + reach] = Math.exp(-i * i / (2 * sigma * sigma));
            sum += weights[i + reach];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        int[] across = pass(input.pixels, input.width, input.height, true, weights);
        output.pixels = pass(across, input.width, input.height, false, weights);
    }

    /** Blurs along the rows, or along the columns. */
    private static int[] pass(int[] pixels, int width, int height, boolean rows, double[] weights) {
        int[] result = new int[pixels.length];
        int step = rows ? 1 : width;
        int lineStep = rows ? width : 1;
        int lines = rows ? height : width;
        int length = rows ? width : height;
        int reach = weights.length / 2;
        for (int line = 0; line < lines; line++) {
            for (int at = 0; at < length; at++) {
                double a = 0, r = 0, g = 0, b = 0;
                for (int k = -reach; k <= reach; k++) {
                    int pixel = pixels[line * lineStep + Math.min(length - 1, Math.max(0, at + k)) * step];
                    double weight = weights[k + reach];
                    a += weight * (pixel >>> 24);
                    r += weight * ((pixel >> 16) & 0xff);
                    g += weight * ((pixel >> 8) & 0xff);
                    b += weight * (pixel & 0xff);
                }
                result[line * lineStep + at * step] = (int) Math.round(a) << 24 | (int) Math.round(r) << 16 | (int) Math.round(g) << 8 | (int) Math.round(b);
            }
        }
        return result;
    }
}
