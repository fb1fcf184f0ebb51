package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Rows of a query, read in full before it is handed out.
 */
public class DataSet implements AutoCloseable, Iterable<Row> {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        // The connection was closed once the rows were read; nothing is left open.
    }
}
