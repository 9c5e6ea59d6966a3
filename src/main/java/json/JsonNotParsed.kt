/*
 * Error result of parse: the input Json's string form and the failure message.
 */
package json

public class JsonNotParsed(val json: String, val cause: String)
