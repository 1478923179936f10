package space.telsavo.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int telsavo_green=0x7f020002;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon=0x7f040000;

    public static int cover_landscape=0x7f040014;

    public static int ic_calc_foreground=0x7f040017;

    public static int ic_launcher_background=0x7f04001e;

    public static int ic_notes_foreground=0x7f04001f;

    public static int ic_tasks_foreground=0x7f040020;

    public static int logo_bit=0x7f040021;

    public static int logo_header=0x7f040022;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_calc=0x7f080001;

    public static int ic_launcher_calc_round=0x7f080002;

    public static int ic_launcher_notes=0x7f080003;

    public static int ic_launcher_notes_round=0x7f080004;

    public static int ic_launcher_round=0x7f080005;

    public static int ic_launcher_tasks=0x7f080006;

    public static int ic_launcher_tasks_round=0x7f080007;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f090001;

    public static int app_name_calc=0x7f090002;

    public static int app_name_notes=0x7f090003;

    public static int app_name_tasks=0x7f090004;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f0c0000;
  }
}
