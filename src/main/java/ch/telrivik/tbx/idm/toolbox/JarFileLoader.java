package ch.telrivik.tbx.idm.toolbox;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader for the plug-in jars found in the plugins directory.
 */
public class JarFileLoader extends URLClassLoader
{
	public JarFileLoader(URL[] urls)
	{
		// The system class loader is the parent, so a class it can load is taken from there before
		// any plug-in jar.
		super(urls, ClassLoader.getSystemClassLoader());
	}

	/**
	 * @param sUrl - a complete file: URL of a jar or directory
	 */
	public void addFile(String sUrl) throws MalformedURLException
	{
		addURL(new URL(sUrl));
	}
}
