package uk.co.braratra.android.sdk.api.object;

/**
 * One chart entry: its position, its movement since the last chart, and the item (mItem, set by
 * the request that builds it).
 */
public class SDIChartItem<T> {

    /**
     * A parsed chart entry.
     */
    public interface Composition {

        Object getItem();

        int getPosition();

        String getChange();
    }

    public final int position;
    public final String change;

    public T mItem;

    public SDIChartItem(Composition composition) {
        position = composition.getPosition();
        change = composition.getChange();
    }
}
