package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.CommandResult;

/**
 * The result of one APDU of a command: the whole result, or a part while more is to come.
 */
class PartialCommandResult<T> {
    enum State {
        PARTIAL_RESPONSE, PARTIAL_COMMAND, FULL
    }

    private final CommandResult<T> result;
    private final State state;

    PartialCommandResult(CommandResult<T> result, State state) {
        this.result = result;
        this.state = state;
    }

    State state() {
        return state;
    }

    CommandResult<T> result() {
        return result;
    }
}
