package app.errors;

/**
 * Mutable holder for a single string that starts out empty.
 */
public class TextHolder {
  public String text;
  public TextHolder (){ text = ""; }
}
