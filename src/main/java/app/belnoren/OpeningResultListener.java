/*
 * Callback that receives an opening result together with the BLE session it came from.
 */
package app.belnoren;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;

public interface OpeningResultListener {
    void onOpeningResult(OpeningResult result, BleSession session);
}
