package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.ReaderVersion;

import java.util.UUID;

public class ReaderInfo {

  private UUID uuid;
  private final String name;
  private ReaderProfile descriptor;

  public ReaderInfo(UUID uuid, ReaderProfile descriptor, String name) {
    this.uuid = uuid;
    this.descriptor = descriptor;
    this.name = name;
  }

  public UUID getUuid() {
    return uuid;
  }

  public ReaderProfile getDescriptor() {
    return descriptor;
  }

  /**
   * Version and timings are read from the descriptor on each call, so it must not be null.
   */
  public ReaderVersion getVersion() {
    return descriptor.getReaderVersion();
  }

  public TimeoutConfig getSettings() {
    return descriptor.getTimings();
  }

  public String getName() {
    return name;
  }

}
