/*
 * Checked exception with a message, thrown by OoConvert when conversion fails.
 */
package lorrevia;

public class ProcessException extends Exception {
    public ProcessException(String message) {
        super(message);
    }
}
