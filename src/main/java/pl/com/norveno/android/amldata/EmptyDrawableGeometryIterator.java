/*
 * Iterator with no statement and no rows: hasNext always returns false, cleanup does nothing and
 * next always throws.
 */
package pl.com.norveno.android.amldata;

public class EmptyDrawableGeometryIterator extends DrawableGeometryIterator
{
    public EmptyDrawableGeometryIterator()
    {
        super(null, null, null, null, -1, false);
    }

    @Override
    public boolean hasNext()
    {
        return false;
    }

    @Override
    public void cleanup()
    {
    }

    @Override
    public GeometryWithLabelRow next()
    {
        throw new IllegalStateException("Cannot access empty iterator");
    }


}
