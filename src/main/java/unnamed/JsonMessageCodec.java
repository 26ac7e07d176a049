/*
 * Converts between objects and UTF-8 JSON text held in ByteBuffers, and maps null to null in both
 * directions.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON {@link BinaryCodec} using UTF-8 encoded JSON messages.
 */
public final class JsonMessageCodec implements BinaryCodec {

  /**
   * Shared instance.
   */
  public static final JsonMessageCodec INSTANCE = new JsonMessageCodec();

  @Override
  public final ByteBuffer encode(Object message) {
    if (message == null) {
      return null;
    }

    // The message is unwrapped before encoding, so the branch below tests the unwrapped value.
    Object unwrapped = Unwrapper.unwrap(message);

    if (unwrapped instanceof String) {
      // Strings are quoted so they encode as JSON string literals; hi becomes "hi" with the
      // quotes. Other values depend on toString producing JSON, as JSONObject and JSONArray do.
      return Utf8Codec.encodeString(JSONObject.quote((String) unwrapped));
    }

    return Utf8Codec.encodeString(unwrapped.toString());
  }

  @Override
  public final Object decode(ByteBuffer buffer) {
    if (buffer == null) {
      return null;
    }

    try {
      String json = Utf8Codec.decodeString(buffer);
      JSONTokener tokener = new JSONTokener(json);
      Object value = tokener.nextValue();
      // Text left after the first value is rejected, so "1 2" fails instead of decoding as 1.
      if (tokener.more()) {
        throw new IllegalArgumentException("Invalid JSON");
      }
      return value;
    } catch (JSONException exception) {
      // Parse errors come out as IllegalArgumentException, with the JSONException kept as the
      // cause.
      throw new IllegalArgumentException("Invalid JSON", exception);
    }
  }
}
