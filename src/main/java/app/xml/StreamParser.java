package app.xml;

import app.form.LoginSession;

import java.io.InputStream;

/**
 * Implementations fill their state from the stream with the session's help. No success flag is
 * returned.
 */
public interface StreamParser {
    void parse(LoginSession session, InputStream stream);
}
