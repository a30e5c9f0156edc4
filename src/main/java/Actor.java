public final class Actor {
  public int xPos;
  public int yPos;
  public static int counter;
  public static int maxValue = 100;
  public static int total;
  public boolean visible;
  public int health;
  public int[] actionSprites;
  public String[] labels;
  public long timestamp;
  public boolean flipped;
  public int speed;
  public int frames;
  
  public Actor() {
    actionSprites = new int[4];
    labels = new String[4];
  }
  
}
