package unnamed;

/**
 * Work done with an open database; obj is the SQLiteDatabase.
 */
public interface DatabaseFunction {
    Object apply(Object obj);
}
