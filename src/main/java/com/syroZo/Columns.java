package com.syroZo;

import java.util.ArrayList;

/**
 * Ordered list of columns; names are case-insensitive.
 */
public class Columns implements Cloneable {

  private ArrayList<Column> list = new ArrayList<>();

  public void add(Column column) {
    list.add(column);
  }

  public int size() {
    return list.size();
  }

  public Column get(int index) {
    return list.get(index);
  }

  /**
   * @return the matching column, or null when absent
   */
  public Column get(Column column) {
    int pos = getColumnPos(column);
    return pos < 0 ? null : list.get(pos);
  }

  /**
   * @return position of the matching column, or -1 when absent
   */
  public int getColumnPos(Column column) {
    for (int i = 0; i < list.size(); i++)
      if (list.get(i).matches(column))
        return i;
    return -1;
  }

  public int getColumnPos(String name) {
    return getColumnPos(new Column(name));
  }

  public Object clone() {
    Columns copy = new Columns();
    copy.list = new ArrayList<>(list);
    return copy;
  }

  public String toString() {
    return list.toString();
  }
}
