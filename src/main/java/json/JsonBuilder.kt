/*
 * Builds a JSON object's text through operator extensions on String, called as "key" .. value
 * inside a json block. Each pair goes onto one shared buffer, with a comma in front only when the
 * buffer is already non-empty, so pairs come out in call order. toString wraps the buffer in
 * braces.
 */
package json

import com.google.gson.JsonPrimitive
import kotlin.text.startsWith

public class JsonBuilder {
  private var buffer = StringBuilder()

  /**
   * A value starting with '{' is taken as an already built nested object and written raw; any
   * other string is quoted.
   */
  public operator fun String.rangeTo(v: String): StringBuilder =
    append(this, if (!v.startsWith('{')) quote(v) else v)

  public operator fun String.rangeTo(v: Any): StringBuilder =
    append(this, v.toString())

  public operator fun String.rangeTo(v: JsonNull): StringBuilder =
    append(this, "null")

  /**
   * When the value is null the key is left out entirely and null is returned in place of the
   * buffer.
   */
  public infix fun String.nn(v: Any?): StringBuilder? =
    if (v != null) append(this, v.toString())
    else null

  public operator fun <A> String.rangeTo(v: List<A>) {
    appendList(this, v)
  }

  private fun append(key: String, value: String) =
    buffer.append(
      (if (buffer.isEmpty()) StringBuilder() else StringBuilder(","))
        .append(quote(key))
        .append(":")
        .append(value)
        .toString()
    )

  private fun <A> appendList(key: String, value: List<A>) {
    buffer.append(
      (if (buffer.isEmpty()) StringBuilder() else StringBuilder(","))
        .append(quote(key))
        .append(":")
        .toString()
    )
    // For example "a" .. listOf(1, 2) walks index 0 to write ["1" and the last index to write
    // ,"2"], so numbers in lists come out quoted.
    when {
      value.isEmpty() -> buffer.append("[]")
      value.size == 1 -> buffer.append("[" + listItem(value[0].toString()) + "]")
      else -> (0 until value.size).forEach {
        buffer.append(
          when {
            it == 0 -> "[" + listItem(value[it].toString())
            it == value.size - 1 -> "," + listItem(value[it].toString()) + "]"
            else -> "," + listItem(value[it].toString())
          }
        )
      }
    }
  }

  // Nested objects are written as they are, everything else is quoted.
  private fun listItem(s: String) =
    if (!s.startsWith('{')) quote(s) else s

  /**
   * Gson's JsonPrimitive serialization adds the surrounding quotes and escapes special characters.
   */
  private fun quote(s: String): String =
    JsonPrimitive(s).toString()

  override fun toString() =
    "{$buffer}"
}
