package com.tortatix.permission;

public final class R {
  private R() {}

  public static final class string {
    public static final int perm_cancel = 2131558622;
    public static final int perm_confirm = 2131558623;
    public static final int perm_retry = 2131558624;
    public static final int perm_warn = 2131558625;
    private string() {}
  }
}
