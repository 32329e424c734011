package de.solralor.fun;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

/**
 * The host's file opening as a device has it: under Robolectric, opening a missing file to read
 * (as BitmapFactory.decodeFile does) leaves an empty file behind, which the app's file cache then
 * takes for a cached image. A device answers ENOENT and creates nothing.
 */
@Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
public class HostIoBridge {

    @Implementation
    protected static FileDescriptor open(String path, int flags) throws FileNotFoundException {
        if ((flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY && !new File(path).exists()) {
            throw new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)");
        }
        return reflector(IoBridgeReflector.class).open(path, flags);
    }

    @ForType(className = "libcore.io.IoBridge")
    interface IoBridgeReflector {
        @Static
        @Direct
        FileDescriptor open(String path, int flags);
    }
}
