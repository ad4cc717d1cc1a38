/*
 * Callback interface with a single onFinished notification taking no arguments.
 */
package app.belnoren;

public interface TaskListener {

    void onFinished();

}
