package com.e1c.core.app;

import com.e1c.base.app.IAppSettings;
import com.e1c.base.app.IResource;
import com.e1c.base.app.IResourceReader;
import com.e1c.base.exception.IoException;
import com.e1c.meta.Immutable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;

/**
 * Settings made of the user's values, with defaults for those not given: the application name is
 * the main class's simple name, the application folder holds the main class's code (its jar or
 * classes folder), the config file is app.config.xml in the application folder and resources are
 * read through the main class's class loader. No logs folder is given by default.
 */
@Immutable
public class DefaultAppSettings implements IAppSettings {

	public static final String ConfigFileName = "app.config.xml";

	protected final String appName;
	protected final String appId;
	protected final String appFolder;
	protected final String workingFolder;
	protected final String configFilePath;
	protected final String logsFolder;
	protected final IResourceReader resourceReader;

	public DefaultAppSettings() {
		this(UserAppSettings.of());
	}

	public DefaultAppSettings(UserAppSettings user) {
		Class<?> mainClass = user.mainClass != null ? user.mainClass : DefaultAppSettings.class;
		workingFolder = Paths.get("").toAbsolutePath().toString();
		appName = isEmpty(user.appName) ? (user.mainClass != null ? mainClass.getSimpleName() : "app") : user.appName;
		appId = appName + "-" + ProcessHandle.current().pid();
		appFolder = user.mainClass != null ? codeFolder(mainClass) : workingFolder;
		configFilePath = isEmpty(user.configFile)
				? Paths.get(appFolder, ConfigFileName).toString()
				: Paths.get(user.configFile).toAbsolutePath().toString();
		logsFolder = isEmpty(user.logsFolder) ? null : user.logsFolder;
		resourceReader = new ClassResourceReader(mainClass.getClassLoader());
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The folder of the jar holding the class, or its classes folder; the working folder when it
	 * can not be told.
	 */
	protected static String codeFolder(Class<?> cls) {
		try {
			CodeSource source = cls.getProtectionDomain().getCodeSource();
			if (source != null && source.getLocation() != null) {
				Path path = Paths.get(source.getLocation().toURI());
				if (Files.isRegularFile(path)) {
					path = path.getParent();
				}
				return path.toAbsolutePath().toString();
			}
		} catch (Exception e) {
			// falls back to the working folder
		}
		return Paths.get("").toAbsolutePath().toString();
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public String getAppFolder() {
		return appFolder;
	}

	@Override
	public String getWorkingFolder() {
		return workingFolder;
	}

	@Override
	public String getConfigFilePath() {
		return configFilePath;
	}

	@Override
	public String getLogsFolder() {
		return logsFolder;
	}

	@Override
	public IResourceReader getResourceReader() {
		return resourceReader;
	}

	/**
	 * Reads resources from the class path of a class loader.
	 */
	protected static class ClassResourceReader implements IResourceReader {

		protected final ClassLoader loader;

		public ClassResourceReader(ClassLoader loader) {
			this.loader = loader;
		}

		@Override
		public IResource getResource(String path) {
			String name = path.startsWith("/") ? path.substring(1) : path;
			URL url = loader.getResource(name);
			return new IResource() {
				@Override
				public boolean exists() {
					return url != null;
				}

				@Override
				public InputStream openStream() {
					if (url == null) {
						throw new IoException("Resource not found: " + name);
					}
					try {
						return url.openStream();
					} catch (IOException e) {
						throw new IoException(e);
					}
				}
			};
		}
	}
}
