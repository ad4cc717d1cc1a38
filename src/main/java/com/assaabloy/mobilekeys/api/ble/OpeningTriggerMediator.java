package com.assaabloy.mobilekeys.api.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * Opening trigger mediator that should be used by the SDK consumer. Other
 * instances of {@link OpeningTrigger}:s can be added to this trigger in order
 * to customize when the SDK should open the reader.
 */
public class OpeningTriggerMediator extends ManualOpeningTrigger {

    /**
     * The order of this list decides which child wins in onScanReceived. All access goes through
     * its monitor.
     */
    private final List<OpeningTrigger> openingTriggers = new ArrayList<OpeningTrigger>();

    /**
     * Adds an {@link OpeningTrigger} to this trigger. Callback methods will be
     * propagated to the added triggers. Use
     * {@link OpeningTriggerMediator#remove(OpeningTrigger)} to remove a
     * previously added opening trigger.
     *
     * @param openingTrigger A non-null {@link OpeningTrigger}.
     */
    public void add(OpeningTrigger openingTrigger) {
        synchronized (openingTriggers) {
            // Removing first keeps each trigger in the list at most once and moves a re-added
            // trigger to the end.
            openingTriggers.remove(openingTrigger);
            openingTriggers.add(openingTrigger);

            // Late additions catch up to the mediator's state: they are created with the same
            // scanner, and started if the mediator is enabled and started.
            if (isCreated()) {
                openingTrigger.create(getBleScanner());
            }

            if (isEnabled() && isStarted()) {
                openingTrigger.start();
            }
        }
    }

    /**
     * Add multiple {@link OpeningTrigger}:s at once, see
     * {@link OpeningTriggerMediator#add(OpeningTrigger)} for an explanation on
     * how triggers are added.
     *
     * @param openingTriggers The {@link OpeningTrigger}:s that will be added.
     */
    public void addAll(List<OpeningTrigger> openingTriggers) {
        for (OpeningTrigger openingTrigger : openingTriggers) {
            add(openingTrigger);
        }
    }

    /**
     * Removes a specific {@link OpeningTrigger} from this trigger. Method
     * invokes destroy-method for trigger in case it exists in this trigger.
     *
     * @param openingTrigger to remove from this trigger. Must not be null.
     */
    public void remove(OpeningTrigger openingTrigger) {
        synchronized (openingTriggers) {
            // Only triggers actually held here are destroyed; unknown ones are ignored.
            if (openingTriggers.remove(openingTrigger)) {
                openingTrigger.destroy();
            }
        }
    }

    /**
     * Removes multiple {@link OpeningTrigger}:s at once, see
     * {@link OpeningTriggerMediator#remove(OpeningTrigger)} for an explanation
     * on how triggers are removed.
     *
     * @param openingTriggers The {@link OpeningTrigger}:s that will be removed. Must not be null.
     *
     */
    public void removeAll(List<OpeningTrigger> openingTriggers) {
        for (OpeningTrigger openingTrigger : openingTriggers) {
            remove(openingTrigger);
        }
    }

    /**
     * Removes all existing opening triggers from the trigger mediator by
     * invoking {@link OpeningTrigger#destroy()} method for all contained opening
     * triggers.
     */
    public void clear() {
        // Iterates a copy, since remove changes the underlying list while removeAll loops over it.
        removeAll(getOpeningTriggers());
    }

    /**
     * The triggers that have been added to the mediator.
     * @return a copy of the list of triggers
     */
    public List<OpeningTrigger> getOpeningTriggers() {
        synchronized (openingTriggers) {
            // A copy, so callers can iterate it or pass it to removeAll without holding the lock.
            return new ArrayList<OpeningTrigger>(openingTriggers);
        }
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        synchronized (openingTriggers) {
            // Children are asked in list order until one returns OPEN. Children after it do not
            // see this scan.
            for (OpeningTrigger openingTrigger : openingTriggers) {
                OpeningTriggerAction action = openingTrigger.scanReceived(reader);
                // Stop at first OpeningTrigger where there is a need to open.
                if (action.action() == OpeningTriggerAction.OpeningAction.OPEN) {
                    return action;
                }
            }
        }

        // No child asked to open, so the base noOpening answer is returned.
        return super.onScanReceived(reader);
    }

    @Override
    public void onSessionFinished(String readerAddress, OpeningStatus openingStatus, OpeningType openingType) {
        synchronized (openingTriggers) {
            for (OpeningTrigger openingTrigger : openingTriggers) {
                openingTrigger.sessionFinished(readerAddress, openingStatus, openingType);
            }
        }
    }

    @Override
    public void onNoReadersInRange() {
        synchronized (openingTriggers) {
            for (OpeningTrigger openingTrigger : openingTriggers) {
                openingTrigger.noReadersInRange();
            }
        }
    }

    @Override
    public void onReadersInRange() {
        synchronized (openingTriggers) {
            for (OpeningTrigger openingTrigger : openingTriggers) {
                openingTrigger.readersInRange();
            }
        }
    }

    @Override
    public void onCreate() {
        // Children get the mediator's scanner. This hook runs only on the mediator's first create
        // in each cycle.
        final BleScanner scanner = getBleScanner();
        synchronized (openingTriggers) {
            for (OpeningTrigger openingTrigger : openingTriggers) {
                openingTrigger.create(scanner);
            }
        }
    }

    @Override
    public void onStart() {
        synchronized (openingTriggers) {
            for (OpeningTrigger openingTrigger : openingTriggers) {
                openingTrigger.start();
            }
        }
    }

    @Override
    public void onStop() {
        synchronized (openingTriggers) {
            for (OpeningTrigger openingTrigger : openingTriggers) {
                openingTrigger.stop();
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (openingTriggers) {
            // Children are destroyed but stay in the list, so a later create and start of the
            // mediator revives them.
            for (OpeningTrigger openingTrigger : openingTriggers) {
                openingTrigger.destroy();
            }
        }
    }

}
