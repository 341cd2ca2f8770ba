/** Stand-in for the host platform's data set: the rows of a query, read once from the first row on. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    /** Stand-in only: a data set of these rows. */
    public DataSet(List<Row> rows) {
        this.rows = new ArrayList<>(rows);
    }

    /** The number of rows left whose field is not null (of distinct values when {@code distinct}). */
    public long count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        long n = 0;
        for (Row row : rows.subList(position, rows.size())) {
            Object value = row.get(field);
            if (value != null && (!distinct || seen.add(value))) {
                n++;
            }
        }
        return n;
    }

    /** The rows left from {@code offset} on, at most {@code n} of them. */
    public DataSet limit(int offset, int n) {
        int from = Math.min(rows.size(), position + Math.max(offset, 0));
        int to = Math.min(rows.size(), from + Math.max(n, 0));
        return new DataSet(rows.subList(from, to));
    }

    public boolean isEmpty() {
        return position >= rows.size();
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
