package unnamed;

/**
 * Work done with an open database; database is the SQLiteDatabase.
 */
public interface DatabaseFunction {
    Object apply(Object database);
}
