package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * The result from running a {@link Command}, containing a status-word, one of two possible {@link
 * Status} and any parsed response data if applicable.
 *
 * @param <T> Response data format.
 */
public class CommandResult<T> {

  /**
   * Status is derived once in the constructor from the status word and never changes.
   */
  private final Status status;
  private final StatusWord statusWord;
  private T responseData;
  private String resultHex;

  /**
   * The result from running a Command.
   *
   * @param statusWord The status word from the result.
   */
  public CommandResult(StatusWord statusWord) {
    this(statusWord, null);
  }

  /**
   * The result from running a Command.
   *
   * @param statusWord The status word from the result.
   * @param responseData (optional) The parsed response data from the result.
   */
  public CommandResult(StatusWord statusWord, T responseData) {
    this.statusWord = statusWord;
    // Only a status word equal to NO_ERROR gives SUCCESS. Any other value, including null, gives
    // FAILED.
    this.status = statusFromStatusWord(statusWord);
    this.responseData = responseData;
  }

  /**
   * The result from running a Command.
   *
   * @param statusWord The status word from the result.
   * @param responseData (optional) The parsed response data from the result.
   * @param resultHex hex-string representation of the result.
   */
  public CommandResult(StatusWord statusWord, T responseData, String resultHex) {
    this(statusWord, responseData);
    this.resultHex = resultHex;
  }

  /**
   * Status of executing the Command, SUCCESS only for the NO_ERROR status-word.
   *
   * @return Parsed valued for the status-word.
   */
  public Status status() {
    return status;
  }

  /**
   * The result status-word.
   *
   * @return the status-word.
   */
  public StatusWord statusWord() {
    return statusWord;
  }

  /**
   * Whether this result has parsed response data.
   *
   * @return true if parsed response data is present
   */
  public boolean hasResponseData() {
    // A null responseData reads as "no data", so a parsed null result cannot be told apart from an
    // absent one.
    return responseData != null;
  }

  /**
   * The parsed response payload, available if {@link #hasResponseData()} returns true.
   *
   * @return {@code T} or null.
   */
  public T responseData() {
    return responseData;
  }

  /**
   * Returns the response data in hexadecimal format.
   *
   * @return a hex-string representation of the response
   */
  public String toHex() {
    // Null unless the three-argument constructor was used.
    return resultHex;
  }

  private static Status statusFromStatusWord(StatusWord status) {
    return StatusWord.NO_ERROR.equals(status) ? Status.SUCCESS : Status.FAILED;
  }

  /**
   * Result status, reflecting success and failure.
   */
  public enum Status {
    SUCCESS,
    FAILED
  }
}
