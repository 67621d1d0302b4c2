/*
 * Accepts files whose lower-cased name ends with one of the given suffixes, so suffixes must be
 * lowercase to match; no dot is required, so a name ending in "mygpx" matches "gpx".
 */
package com.lib.tracktools;

import java.io.File;
import java.io.FileFilter;

public class FileFilterImpl implements FileFilter  {
	
	private final String[] extensions;
	
	public FileFilterImpl(String extension) {
		
		this(new String[] {extension}, null);
		
	};
	
	public FileFilterImpl(String[] extensions, Object obj) {
		
		this.extensions = new String[extensions.length];
		
		for(int i = extensions.length - 1; i >= 0; i--) {
			
			this.extensions[i] = extensions[i];
			
		};
		
	};

	@Override
	public boolean accept(File file) {
		
		for(String extension : extensions) {

			if(file.getName().toLowerCase().endsWith(extension)) {

				return true;

			};

		};

		return false;
		
	};
	
};
