/*
 * A query row whose get reads a column value by its 0-based select position.
 */
package kd.bos.algo;

public interface Row {
    Object get(int index);
}
