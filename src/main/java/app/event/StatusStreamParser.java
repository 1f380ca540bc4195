/*
 * A contract for turning an input stream, with the help of a response parser, into a StatusResult.
 */
package app.event;

import java.io.InputStream;

import app.xml.StreamParser;

public interface StatusStreamParser {
    StatusResult parse(InputStream stream, StreamParser responseParser);
}
