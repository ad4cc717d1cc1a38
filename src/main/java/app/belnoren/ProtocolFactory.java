/*
 * Builds the GATT session handler for a reader's protocol version, sharing one work thread and
 * scan configuration across every handler it creates.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.ReaderVersion;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

public class ProtocolFactory {

  private final WorkThread workThread;
  private final ScanConfiguration scanConfiguration;

  public ProtocolFactory(WorkThread workThread, ScanConfiguration scanConfiguration) {
    this.workThread = workThread;
    this.scanConfiguration = scanConfiguration;
  }

  public GattCallbacks createProtocol(ReaderVersion version, ReaderTransport transport) {
    GattCallbacks cb;
    // V1 and V1NA get the same handler, each with its own fragment cursor, assembler and a timing
    // monitor built from the reader connection parameters; any other version throws.
    if (version == ReaderVersion.V1 || version == ReaderVersion.V1NA) {

      cb = new GattSessionHandler(
              new FragmentCursor(),
              new FragmentAssembler(),
              new TimingMonitor(workThread, scanConfiguration.getReaderConnectionParams()),
              scanConfiguration, transport);

    } else {
      throw new IllegalArgumentException("Protocol version not supported: " + version);
    }

    return cb;
  }
}
