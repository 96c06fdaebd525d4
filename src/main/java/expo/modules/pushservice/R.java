package expo.modules.pushservice;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_stat_push = 0x7f0800f2;

    private drawable() {}
  }
}
