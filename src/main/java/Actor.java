/**
 * Mutable record of position, direction, cash, sprite indices, four action sprites and labels, and
 * action timing; the static fields are shared by every instance.
 */
public final class Actor {
  public int cash;
  public int direction;
  public static int step;
  public static int frameDuration = 100;
  public static int job;
  public boolean working;
  public int sprite;
  public int[] actionSprites;
  public String[] labels;
  public long actionStart;
  public boolean firstCycle;
  public int x;
  public int y;
  
  public Actor() {
    actionSprites = new int[4];
    labels = new String[4];
  }
  
}
