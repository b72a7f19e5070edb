package pl.com.norveno.android.libs.commons;

/**
 * An object that holds resources until it is recycled; a recycled object is not used again.
 */
public interface Recyclable {

    boolean isRecycled();

    void recycle();
}
