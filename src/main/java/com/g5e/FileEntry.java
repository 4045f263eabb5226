package com.g5e;

import java.io.File;

// An expansion file that fsExtra.manifest lists: its name and size
public class FileEntry
{
	long size;
	File file;

	@Override
	public String toString()
	{
		return file + " (" + size + " bytes)";
	}
}
