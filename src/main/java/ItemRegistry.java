import java.util.Vector;

/**
 * The transfers of this run, oldest first.
 */
public final class ItemRegistry {

    /**
     * Add new transfers at the end to keep the oldest-first order.
     */
    public static Vector items = new Vector();
}
