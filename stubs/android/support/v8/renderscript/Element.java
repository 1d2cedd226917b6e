// Stand-in for the support library's RenderScript Element (com.android.support:renderscript-v8, not served).
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    /** Four unsigned bytes per cell: the ARGB pixels of a bitmap. */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
