/*
 * Unchecked exception the Json value accessors throw; parse catches it and reports its message.
 */
package json

public class ElementNotParsed(message: String) : RuntimeException(message)
