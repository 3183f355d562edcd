package app.net;

/**
 * Adds start, end, count and limit int getters to Hittable.
 */
public interface Metrics extends Hittable {
  public int getStart();
  public int getEnd();
  public int getCount();
  public int getLimit();

}
