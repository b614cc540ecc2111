/*
 * Returns the shared LibJniFSShell, creating it on first use, or only an already-created one
 * without creating it.
 */
package lornedor.fsudisk.fsshell;

public class FSShellInstance {

	public static LibJniFSShell getLibFSShellInstance() {
		LibJniFSShell lib = LibJniFSShell.getExistingInstance();
		if (lib == null)
			lib = LibJniFSShell.getInstance();

		return lib;
	}

	public static LibJniFSShell getLibFSShellExistsInstance() {
		return LibJniFSShell.getExistingInstance();
	}
}
