package app.belnoren;

public final class ProcessKiller {

  private ProcessKiller() {}

  public static void killOwnProcess() {
    int pid = android.os.Process.myPid();
    android.os.Process.killProcess(pid);
  }
}
