package app.xml;

import app.form.LoginSession;

import java.io.InputStream;

/**
 * Implementations fill their state from the stream with the session's help, and return false when
 * the stream could not be read to its end.
 */
public interface StreamParser {
    boolean parse(LoginSession session, InputStream stream);
}
