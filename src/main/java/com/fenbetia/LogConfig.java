package com.fenbetia;

import java.io.File;
import java.io.FileReader;

// "LogConfig" is a private class for logging configuration -- it reads a file
// in the filesystem to determine a logging threshold.
//
// Logging levels are a set of enums defined within LogLevel.  If the log
// configuration file is present, then calls to LogConfig.isLoggable(level)
// will return true if the level in the file compares less than or equal to
// "level".
//
// Re: checking the filesystem --   we check for existence of our config
// files every 1024 times isLoggable() is called.  The config file can be
// removed while the application is running to stop logging - the next
// time the check runs, the missing file is noticed and the level is
// cleared.  The config file can be added while the application is
// running, and the log level can be changed over time by editing this
// file.   The updated config file will be read the next time the check
// runs.
final class LogConfig {
    // paths to check for the config file
    private static final String[] configPaths = {
        "".intern(),
        "".intern(),
        "".intern()
    };

    // buffer for holding text read from file.
    private static final char[] readBuffer = new char[32];

    // our call counter -- we just increment it repeatedly.
    private static int callCounter  = 0;

    // a pointer to the config file we found
    private static File configFile = null;

    // time at which we last read a config file or 0 if n/a
    private static long lastModifiedTime = 0;

    // current log level
    private static LogLevel currentLevel = null;

    private final static synchronized boolean shouldLog(LogLevel callerLevel) {
        boolean returnVal = false;

        // see if this is time to check the config.
        if ((callCounter++ & 1023) == 0) {
            // the tricky bit -- see if the file exists, and if it was
            // more recently modified than the last time we looked at it.
            if (configFile == null) {
                for (String path : configPaths) {
                    File testFile = new File(path);
                    if (testFile.exists()) {
                        configFile = testFile;
                        break;
                    }
                }
            }

            if (configFile != null) {
                if (configFile.exists() == false) {
                    // the file we'd found before no longer exists -- forget
                    // it and reset our state.
                    configFile = null;
                    lastModifiedTime = 0;
                    currentLevel = null;
                } else if (configFile.lastModified() > lastModifiedTime) {
                    // set time for subsequent checks.
                    lastModifiedTime = configFile.lastModified();

                    // open the file, read its start, and set our
                    // current threshold.
                    FileReader configReader = null;

                    try {
                        configReader = new FileReader(configFile);

                        // read at most one buffer's worth -- if we don't get
                        // what we want, don't do anything.
                        int bytesRead = configReader.read(readBuffer);

                        if (bytesRead > 0) {
                            // construct the string from our char array and
                            // try to set the level that way.
                            currentLevel = LogLevel.valueOf(new String(readBuffer,
                                                                       0,
                                                                       bytesRead));
                        }
                    } catch (Throwable t) {
                        // no-op -- we leave the level untouched on exception
                    } finally {
                        try {
                            if (configReader != null) {
                                configReader.close();
                            }
                        } catch (Throwable t) {
                            // no op
                        }
                    }
                }
            }
        }

        // just check if currentLevel is <= "callerLevel"
        if ((currentLevel != null) &&
            (currentLevel.compareTo(callerLevel) <= 0)) {

            returnVal = true;
        }

        return returnVal;
    }

    //
    // hooks made available to our classes
    //

    static boolean isLoggable(LogLevel callerLevel) {
        return shouldLog(callerLevel);
    }
}
