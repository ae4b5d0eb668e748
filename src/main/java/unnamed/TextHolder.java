/*
 * Wraps a single mutable String, so code holding the same object sees the text when it is
 * replaced.
 */
package unnamed;

public final class TextHolder
{
  public String text;
}
