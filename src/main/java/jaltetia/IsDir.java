/*
 * File filter accepting only directories, used to list category folders.
 */
package jaltetia;

import java.io.File;
import java.io.FileFilter;

class IsDir implements FileFilter{

	@Override
	public boolean accept(File f) {
		return f.isDirectory();
	}

}
