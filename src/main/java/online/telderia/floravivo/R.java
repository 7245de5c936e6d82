package online.telderia.floravivo;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int flora_assist_activity_enabled = 2130968578;
    public static int flora_voice_assistant_enabled = 2130968579;
  }

  public static final class color {
    private color() {}

    public static int flora_bg = 2131034172;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165298;
    public static int ic_launcher_foreground = 2131165299;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558430;
    public static int flora_hands_description = 2131558461;
    public static int flora_hands_summary = 2131558462;
  }

  public static final class style {
    private style() {}

    public static int Theme_FloraVivo = 2131624206;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131755008;
    public static int data_extraction_rules = 2131755009;
    public static int file_paths = 2131755010;
    public static int flora_hands = 2131755011;
    public static int flora_voice_interaction = 2131755012;
    public static int network_security_config = 2131755013;
  }
}
