/*
 * Common type for JsonRoot and JsonPath; lookups reject any other implementation.
 */
package json

public interface Json
