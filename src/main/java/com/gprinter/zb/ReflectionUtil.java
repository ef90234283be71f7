/*
 * Finds the classes of a package through the context class loader, either by listing the entries
 * of the jar that holds it or by walking the directories it resolves to, and can filter them down
 * to concrete subtypes of a base class. It also loads com.zebra.sdk.graphics.ZebraImageFactory by
 * name and calls its static getImage, by path or by stream, turning any failure into an
 * IOException.
 */
package com.gprinter.zb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class ReflectionUtil {
	public static Set<Class<?>> getClassesInPackage(String pPackageName)
			throws ClassNotFoundException, IOException {
		// Classes found under several directories collapse into one set entry.
		return new HashSet<>(Arrays.asList(getClasses(pPackageName)));
		
	}

	public static Set<Class<?>> getClassesInPackageExtending(
			String packageName, Class<?> baseClass)
			throws ClassNotFoundException, IOException {
		Set<Class<?>> classes = getClassesInPackage(packageName);
		Iterator<Class<?>> iterator = classes.iterator();
		while (iterator.hasNext()) {
			Class<?> candidate = iterator.next();
			// Abstract classes, interfaces (which carry the abstract modifier) and anything not
			// assignable to baseClass are removed through the iterator, which avoids a
			// ConcurrentModificationException.
			if ((Modifier.isAbstract(candidate.getModifiers()))
					|| (!baseClass.isAssignableFrom(candidate))) {
				iterator.remove();
			}
		}
		return classes;
	}

	private static Class<?>[] getClasses(String pPackageName)
			throws ClassNotFoundException, IOException {
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		if (classLoader == null) {
			throw new AssertionError();
		}
		// Resources are looked up by path, so a.b.c becomes a/b/c.
		String packagePath = pPackageName.replace('.', '/');
		URL packageUrl = classLoader.getResource(packagePath);
		List<Class<?>> classes = new ArrayList<>();
		// The first resource found decides the branch; a jar URL means the whole package is read
		// from that one jar.
		if (packageUrl.getProtocol().equals("jar")) {
			String jarPath = URLDecoder.decode(packageUrl.getFile(), "UTF-8");
			// A jar URL's file part looks like file:/x/y.jar!/a/b; dropping the five characters of
			// file: and everything from ! leaves /x/y.jar.
			jarPath = jarPath.substring(5, jarPath.indexOf("!"));
			JarFile jarFile = new JarFile(jarPath);
			try {
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					String entryName = entries.nextElement().getName();
					// Also matches nested packages, but not a sibling package whose path merely begins
					// with packagePath.
					if ((entryName.startsWith(packagePath + "/"))
							&& (entryName.length() > packagePath.length() + 5)
							&& (entryName.endsWith(".class"))) {
						// Slashes become dots and the six-character .class suffix is cut:
						// a/b/C.class becomes a.b.C.
						entryName = entryName.replace('/', '.');
						classes.add(Class.forName(entryName.substring(0,
								entryName.length() - 6)));
					}
				}
			} finally {
				// Closed in finally, so the jar is released even when Class.forName throws.
				jarFile.close();
			}
		} else {
			Enumeration<URL> resources = classLoader.getResources(packagePath);
			List<File> directories = new ArrayList<>();
			while (resources.hasMoreElements()) {
				URL directoryUrl = resources.nextElement();
				// URL-decoding turns escapes such as %20 back into the real characters of the file
				// path.
				directories.add(new File(URLDecoder.decode(directoryUrl.getFile(), "UTF-8")));
			}
			for (File directory : directories) {
				classes.addAll(findClasses(directory, pPackageName));
			}
		}
		return classes.toArray(new Class<?>[classes.size()]);
	}

	private static List<Class<?>> findClasses(File pDirectory,
			String pPackageName) throws ClassNotFoundException {
		List<Class<?>> classes = new ArrayList<>();
		// A directory that does not exist yields an empty list.
		if (!pDirectory.exists()) {
			return classes;
		}
		for (File file : pDirectory.listFiles()) {
			if (file.isDirectory()) {
				// A dotted directory name cannot be a package segment, so it ends the scan with an
				// AssertionError.
				if (file.getName().contains(".")) {
					throw new AssertionError();
				}
				// Recursing with the directory name appended builds nested package names, such as
				// a.b then a.b.c.
				classes.addAll(findClasses(file, pPackageName
						+ "." + file.getName()));
			} else if (file.getName().endsWith(".class")) {
				classes.add(Class.forName(pPackageName
						+ '.'
						+ file.getName().substring(0,
								file.getName().length() - 6)));
			}
		}
		return classes;
	}

	public static ZebraImageI invokeZebraImageFactory_getImage(String filename)
			throws IOException {
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		try {
			Class<?> factoryClass = classLoader.loadClass("com.zebra.sdk.graphics.ZebraImageFactory");
			Method getImageMethod = factoryClass.getMethod("getImage", String.class);
			// The receiver is null because getImage is static.
			return (ZebraImageI) getImageMethod.invoke(null, filename);
		} catch (Exception e) {
			// An InvocationTargetException wraps what getImage threw, so its cause's message is
			// kept; otherwise the exception's own message is used.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IOException(cause.getLocalizedMessage());
		}
	}

	public static ZebraImageI invokeZebraImageFactory_getImage(InputStream inputStream) throws IOException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			Class<?> factoryClass = classLoader.loadClass("com.zebra.sdk.graphics.ZebraImageFactory");
			Method getImageMethod = factoryClass.getMethod("getImage", InputStream.class);
			return (ZebraImageI) getImageMethod.invoke(null, inputStream);
		} catch (Exception e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IOException(cause.getLocalizedMessage());
		}
	}
}
