/*
 * Yields an InputStream on demand; callers may open it repeatedly.
 */
package de.solralor.fun.backend.FSBackend.inputentities;

import java.io.IOException;
import java.io.InputStream;

public interface InputSource {
  public InputStream openInputStream() throws IOException;
}
