/*
 * Checked exception with a message; main maps it to exit code 35 or 36.
 */
package lorrevia;

public class NoOpenOfficeException extends Exception {

	public NoOpenOfficeException(String msg)
	{
		super(msg);
	}
}
